/*
 * Models a JSON array of recent logins for Gson: subclassing ArrayList with a concrete element
 * type lets Gson parse the top-level array straight into this class.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

class LatestLoginsListResponse : ArrayList<LatestLoginsListResponse.LatestLoginsListResponseItem>() {
    data class LatestLoginsListResponseItem(
        @SerializedName("createdAt")
        val createdAt: String,
        @SerializedName("employee")
        val employee: Employee,
        @SerializedName("id")
        val id: Int,
        @SerializedName("ip")
        val ip: String
    ) {
        /**
         * Nested object naming the employee that each login record belongs to.
         */
        data class Employee(
            @SerializedName("id")
            val id: Int,
            @SerializedName("name")
            val name: String
        )
    }
}
