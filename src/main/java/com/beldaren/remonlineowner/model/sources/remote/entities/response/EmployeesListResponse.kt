/*
 * Gson maps a JSON array of employee records onto these classes. Each record's scalar fields map
 * directly, while its links to other records arrive as small objects that carry only a pk key.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

/**
 * Extending ArrayList with a concrete element type keeps that type in the superclass signature.
 * Gson can read it from there and fill a top-level JSON array straight into this class, with no
 * TypeToken needed.
 */
class EmployeesListResponse : ArrayList<EmployeesListResponse.EmployeesListItem>(){
    /**
     * Each SerializedName gives the snake_case JSON key, so renaming a Kotlin property does not
     * change which key is read. Properties typed Any? get whatever generic value Gson builds for
     * the JSON found there, such as null, a String, a Double or a map.
     */
    data class EmployeesListItem(
        @SerializedName("accession")
        val accession: Accession,
        @SerializedName("allow_marketing_emails")
        val allowMarketingEmails: Boolean,
        @SerializedName("allow_support_chat")
        val allowSupportChat: Boolean,
        @SerializedName("amocrm_id")
        val amocrmId: Int,
        @SerializedName("avatar")
        val avatar: Avatar,
        @SerializedName("counterparty")
        val counterparty: Counterparty,
        @SerializedName("created_at")
        val createdAt: Long,
        @SerializedName("deleted_at")
        val deletedAt: Any?,
        @SerializedName("drop_session_daily")
        val dropSessionDaily: Boolean,
        @SerializedName("has_access_to_director_app")
        val hasAccessToDirectorApp: Boolean,
        @SerializedName("has_telegram")
        val hasTelegram: Boolean,
        @SerializedName("has_viber")
        val hasViber: Boolean,
        @SerializedName("has_whatsapp")
        val hasWhatsapp: Boolean,
        @SerializedName("id")
        val id: Int,
        @SerializedName("is_email_verified")
        val isEmailVerified: Boolean,
        @SerializedName("is_training")
        val isTraining: Boolean,
        @SerializedName("last_branch")
        val lastBranch: LastBranch,
        @SerializedName("note")
        val note: String,
        @SerializedName("phone")
        val phone: String,
        @SerializedName("position")
        val position: String?,
        @SerializedName("role")
        val role: Role,
        @SerializedName("taxpayer_number")
        val taxpayerNumber: Any?,
        @SerializedName("telegram_chat_id")
        val telegramChatId: Any?,
        @SerializedName("telegram_user")
        val telegramUser: Any?,
        @SerializedName("two_factor_auth_app")
        val twoFactorAuthApp: Any?,
        @SerializedName("user")
        val user: User,
        @SerializedName("uuid")
        val uuid: String,
        @SerializedName("virtual")
        val virtual: Boolean
    ) {
        // The related record comes as an object, and only its pk key is kept; Gson skips any other
        // keys in it.
        data class Accession(
            @SerializedName("pk")
            val pk: Int
        )

        data class Avatar(
            @SerializedName("pk")
            val pk: Int
        )

        data class Counterparty(
            @SerializedName("pk")
            val pk: Int
        )

        data class LastBranch(
            @SerializedName("pk")
            val pk: Int
        )

        data class Role(
            @SerializedName("pk")
            val pk: Int
        )

        // This has the same pk-only shape as the other wrappers, so changing one wrapper does not
        // affect the rest.
        data class User(
            @SerializedName("pk")
            val pk: Int
        )
    }
}
