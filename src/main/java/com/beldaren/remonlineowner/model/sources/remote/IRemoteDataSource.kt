/*
 * Declares the network operations the data layer calls, each a suspend function that must run
 * inside a coroutine. Most return Retrofit's Response, so the caller reads the HTTP status and
 * parsed body itself and must check isSuccessful before trusting body(). The two-factor calls
 * report only a Boolean, and the FCM calls return nothing, so for those the HTTP outcome stays
 * inside the implementation.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.EmployeesListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import retrofit2.Response

interface IRemoteDataSource {
    suspend fun doLogin(user: String, password: String): Response<AuthResponse>
    suspend fun doQRLogin(uuid: String): Response<AuthResponse>
    suspend fun refreshTokens(accessToken: String, refreshToken: String): Response<AuthResponse>
    suspend fun getConfigs(): Response<Config>
    suspend fun getLogins(): Response<LatestLoginsListResponse>
    suspend fun getDailyReportFiltered(filter: ReportsRequest): Response<ReportsResponse>
    suspend fun getEmployees(): Response<EmployeesListResponse>
    /**
     * Returns a bare list rather than a wrapper object, so the body is the cashbox array itself.
     */
    suspend fun getCashBoxes(): Response<List<CashBoxResponse>>
    suspend fun getGetReviews(filter: ReviewsRequest): Response<ReviewsResponse>
    suspend fun updateTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean
    /**
     * Returns Unit, so the caller cannot see a failed registration through the return value.
     */
    suspend fun regiterFCM(token: String)
    suspend fun unregiterFCM(token: String)
    suspend fun confirmTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean
    suspend fun checkVersion(): Response<CheckVersionResponse>
}
