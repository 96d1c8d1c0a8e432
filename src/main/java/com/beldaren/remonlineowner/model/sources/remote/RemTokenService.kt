/*
 * Retrofit endpoint that posts a refresh token for a new AuthResponse, returning a Call that the
 * caller executes or enqueues itself.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RemTokenService {
    @POST("v1/auth/refresh")
    fun refreshToken(@Body request: RefreshTokenRequest): Call<AuthResponse> //sync
}
