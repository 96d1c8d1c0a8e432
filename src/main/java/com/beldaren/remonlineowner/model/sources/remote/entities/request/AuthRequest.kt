/*
 * Carries a login and password, which Gson writes under the keys login and password.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class AuthRequest (
    @SerializedName("login")
    val login: String,
    @SerializedName("password")
    val password: String
)
