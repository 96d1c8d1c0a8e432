/*
 * Holds one page of reviews decoded by Gson from JSON, with nested data classes mirroring the JSON
 * nesting so each object in the payload becomes one Kotlin instance. Gson matches properties to
 * keys through the SerializedName strings, so a renamed server key needs the annotation changed,
 * not the property name.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

/**
 * count, page and the size of data are read independently; nothing here checks that they agree.
 */
data class ReviewsResponse(
    @SerializedName("count")
    val count: Int,
    @SerializedName("data")
    val data: List<Data>,
    @SerializedName("page")
    val page: Int
) {
    /**
     * One review entry: createdAt stays the raw JSON string, and type and rank are plain integers
     * with no mapping done in this class.
     */
    data class Data(
        @SerializedName("branch")
        val branch: Branch,
        @SerializedName("client")
        val client: Client,
        @SerializedName("createdAt")
        val createdAt: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("type")
        val type: Int,
        @SerializedName("manager")
        val manager: Manager,
        @SerializedName("rank")
        val rank: Int,
        @SerializedName("order")
        val order: Order,
        @SerializedName("text")
        val text: String,
    ) {
        /**
         * isArchived and isDeleted arrive as two independent flags, so a branch can carry either,
         * both or neither.
         */
        data class Branch(
            @SerializedName("color")
            val color: Int,
            @SerializedName("icon")
            val icon: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("isArchived")
            val isArchived: Boolean,
            @SerializedName("isDeleted")
            val isDeleted: Boolean,
            @SerializedName("name")
            val name: String
        )

        /**
         * phones is a list, so a client may have zero or several numbers, each paired with its own
         * title.
         */
        data class Client(
            @SerializedName("name")
            val name: String,
            @SerializedName("phones")
            val phones: List<Phone>
        ) {
            data class Phone(
                @SerializedName("phone")
                val phone: String,
                @SerializedName("title")
                val title: String
            )
        }

        /**
         * Holds a single phone string, unlike Client, whose numbers come as a titled list.
         */
        data class Manager(
            @SerializedName("name")
            val name: String,
            @SerializedName("phone")
            val phone: String
        )

        /**
         * Keeps branchId and originalBranchId as separate values, decodes price to a Double and
         * leaves createdAt as an unparsed string.
         */
        data class Order(
            @SerializedName("branchId")
            val branchId: Int,
            @SerializedName("createdAt")
            val createdAt: String,
            @SerializedName("createdById")
            val createdById: Int,
            @SerializedName("engineerId")
            val engineerId: Int,
            @SerializedName("id")
            val id: Int,
            @SerializedName("isOverdueOrder")
            val isOverdueOrder: Boolean,
            @SerializedName("isOverdueStatus")
            val isOverdueStatus: Boolean,
            @SerializedName("isUrgent")
            val isUrgent: Boolean,
            @SerializedName("managerId")
            val managerId: Int,
            @SerializedName("orderIdLabel")
            val orderIdLabel: String,
            @SerializedName("originalBranchId")
            val originalBranchId: Int,
            @SerializedName("price")
            val price: Double,
            @SerializedName("statusId")
            val statusId: Int,
            @SerializedName("typeId")
            val typeId: Int,
            @SerializedName("uuid")
            val uuid: String
        )
    }
}
