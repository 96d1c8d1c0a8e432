/*
 * Models one cash box as Gson decodes it from a JSON reply. Nested types describe the box's
 * register and that register's extra data and integration. Timestamps stay as raw strings and are
 * not parsed here. At top level only deletedAt and cashRegister are nullable, so a box without a
 * register decodes with cashRegister set to null. Permissions arrive as a plain list of strings.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

data class CashBoxResponse(
    @SerializedName("balance")
    val balance: Double,
    @SerializedName("branchId")
    val branchId: Int,
    @SerializedName("cashRegister")
    val cashRegister: CashRegister?,
    @SerializedName("companyId")
    val companyId: Int,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("deletedAt")
    val deletedAt: String?,
    @SerializedName("id")
    val id: Int,
    @SerializedName("isGlobal")
    val isGlobal: Boolean,
    @SerializedName("isFiscal")
    val isFiscal: Boolean,
    @SerializedName("isVirtual")
    val isVirtual: Boolean,
    @SerializedName("modifiedAt")
    val modifiedAt: String,
    @SerializedName("permissions")
    val permissions: List<String>,
    @SerializedName("title")
    val title: String,
    @SerializedName("type")
    val type: String
) {
    /**
     * Decoded only when the reply includes a register; all of its own fields are declared
     * non-null.
     */
    data class CashRegister(
        @SerializedName("additionalData")
        val additionalData: AdditionalData,
        @SerializedName("id")
        val id: Int,
        @SerializedName("integration")
        val integration: Integration,
        @SerializedName("isTemp")
        val isTemp: Boolean,
        @SerializedName("name")
        val name: String,
        @SerializedName("uuid")
        val uuid: String
    ) {
        /**
         * expiresAt is an Int, unlike the string timestamps on the outer box.
         */
        data class AdditionalData(
            @SerializedName("createdById")
            val createdById: Int,
            @SerializedName("digitAuthCode")
            val digitAuthCode: String,
            @SerializedName("expiresAt")
            val expiresAt: Int,
            @SerializedName("uuidAuthCode")
            val uuidAuthCode: String
        )

        data class Integration(
            @SerializedName("id")
            val id: Int
        )
    }

    data class Branch(
        @SerializedName("id")
        val id: Int
    )
}
