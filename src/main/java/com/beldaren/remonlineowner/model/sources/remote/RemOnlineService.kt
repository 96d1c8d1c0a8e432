/*
 * Retrofit declaration of the backend HTTP API. Each annotated method maps to one endpoint, and
 * Retrofit generates the implementation that serializes @Body objects, appends @Query values and
 * parses responses. The paths have no leading slash, so they resolve relative to the base URL's
 * path. All methods are suspend functions returning Response, so HTTP error statuses arrive as
 * unsuccessful responses rather than exceptions, and the methods returning ResponseBody hand back
 * raw, unparsed content.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.remote.entities.request.AuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.FCMRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpAuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.EmployeesListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

interface RemOnlineService {

    @POST("v1/auth/login")
    suspend fun doLogin(@Body authRequest: AuthRequest): Response<AuthResponse>

    @POST("v1/auth/2fa/login")
    suspend fun doQRLogin(@Body otpAuthRequest: OtpAuthRequest): Response<AuthResponse>

    @POST("v1/auth/refresh")
    suspend fun refreshToken(@Body refreshTokenRequest: RefreshTokenRequest): Response<AuthResponse>

    @GET("v1/configs")
    suspend fun getConfigs(): Response<Config>

    @GET("v1/employees/latest-logins")
    suspend fun getLogins(): Response<LatestLoginsListResponse>

    /**
     * branchIds and orderTypes are nullable, and Retrofit omits a null query parameter, so the
     * request then carries no filter for it. Both dates are always sent.
     */
    @GET("v1/reports/insights")
    suspend fun getDailyReportFiltered(
            @Query("branchIds") branchesIds: String?,
            @Query("startDate") start: String,
            @Query("endDate") end: String,
            @Query("orderTypes") orderTypes: String?
    ): Response<ReportsResponse>

    @GET("v1/employees")
    suspend fun getEmployees(): Response<EmployeesListResponse>

    /**
     * With the default null branchId, the query parameter is left out of the URL.
     */
    @GET("v1/cashboxes/list")
    suspend fun getCashBoxes(@Query("branchId") branchId: Int? = null): Response<List<CashBoxResponse>>

    @POST("v1/auth/2fa/update")
    suspend fun updateTwoFactorLogin(@Body otpAuthRequest: OtpRequest): Response<ResponseBody>

    @POST("v1/fcm/register")
    suspend fun registerFCM(@Body fcmRequest: FCMRequest): Response<ResponseBody>

    @HTTP(method = "DELETE", path = "v1/fcm/unregister", hasBody = true)
    suspend fun unregisterFCM(@Body fcmRequest: FCMRequest): Response<ResponseBody>

    @POST("v1/auth/2fa/confirm")
    suspend fun confirmTwoFactorLogin(@Body otpAuthRequest: OtpRequest): Response<ResponseBody>

    @GET("v1/check-version")
    suspend fun checkVersion(): Response<CheckVersionResponse>

    /**
     * Unlike the insights call, branchIds is non-null here, so the parameter is always sent. page
     * and pageSize drive server-side paging.
     */
    @GET("v1/reviews")
    suspend fun getReviews(@Query("startDate") start: String,
                           @Query("endDate") end: String,
                           @Query("branchIds") branchesIds: String,
                           @Query("page") page: Int,
                           @Query("pageSize") pageSize: Int,
    ): Response<ReviewsResponse>

}
