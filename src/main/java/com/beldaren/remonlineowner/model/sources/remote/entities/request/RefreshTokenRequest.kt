/*
 * JSON body whose single field is sent under the key refreshToken.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest (@SerializedName("refreshToken") val refreshToken:String)
