/*
 * Holds the tokens and flags that Gson reads from an authentication reply, mapping each JSON key
 * to a property through SerializedName.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName(value = "accessToken") val accessToken: String,
    @SerializedName(value = "isAuthenticated") val isAuthenticated: Boolean,
    @SerializedName(value = "isStaff") val isStaff: Boolean?,
    @SerializedName(value = "refreshToken") val refreshToken: String
)
