/*
 * Implements IRemoteDataSource as a thin layer over the injected RemOnlineService, building
 * request bodies from plain arguments. Most methods hand the Retrofit Response back unchanged, so
 * callers must check isSuccessful and the body themselves. The FCM methods only log the outcome
 * and return nothing, while the two-factor methods reduce the reply to a Boolean. The two filter
 * methods turn id lists into bracketed, comma-separated strings before the service call.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.request.AuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.FCMRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpAuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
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
import javax.inject.Inject
import retrofit2.Response
import timber.log.Timber

class RemoteDataSource @Inject constructor(private val remonlineService: RemOnlineService,
                                           private val settingsDataSource: SettingsDataSource) :
        IRemoteDataSource {


    override suspend fun doLogin(user: String, password: String): Response<AuthResponse> {
        // Logs only the user name, between bars that make leading or trailing spaces visible; the
        // password is written as asterisks.
        Timber.d("Creds: |${user}|***|")
        return remonlineService.doLogin(AuthRequest(user, password))
    }


    override suspend fun doQRLogin(uuid: String): Response<AuthResponse> {
        return remonlineService.doQRLogin(OtpAuthRequest(uuid))
    }

    override suspend fun refreshTokens(accessToken: String, refreshToken: String): Response<AuthResponse> {
        return remonlineService.refreshToken(RefreshTokenRequest(refreshToken))
    }

    override suspend fun getLogins(): Response<LatestLoginsListResponse> {
        return remonlineService.getLogins()
    }

    override suspend fun getEmployees(): Response<EmployeesListResponse> {
        return remonlineService.getEmployees()
    }

    override suspend fun checkVersion(): Response<CheckVersionResponse> {
        return remonlineService.checkVersion()
    }

    override suspend fun regiterFCM(token: String) {
        Timber.d("FCM register token: $token")
        val request = FCMRequest(token)
        // A non-2xx reply is only logged; network or conversion exceptions from this call
        // propagate to the caller, unlike in unregiterFCM.
        val response = remonlineService.registerFCM(request)
        if(response.isSuccessful)
            Timber.d("FCM register response: ")
        else Timber.d("FCM register response: not success ")
    }

    override suspend fun unregiterFCM(token: String) {

        // Any Exception from building or sending the request is caught and logged, so a failed
        // unregister does not reach the caller as an exception.
        try {

            val request = FCMRequest(token)
            val response = remonlineService.unregisterFCM(request)
            if (response.isSuccessful)
                Timber.d("FCM unregister response: ")
            else Timber.d("FCM unregister response: not success ")

        }catch (ex: Exception){
            Timber.e("Exception: $ex")
        }
    }

    /**
     * Returns true only when the HTTP status is 2xx; the body is not read, and exceptions from the
     * call are not caught here.
     */
    override suspend fun updateTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean {
        val request = OtpRequest(accepted, enabled, otp)
        val response = remonlineService.updateTwoFactorLogin(request)

        if(response.isSuccessful) {
            Timber.d("FCM update response: ${response.message()}")
        }
        else {
            Timber.e("Fail:otp upfate")
            return false
        }

        return true
    }

    override suspend fun confirmTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean {
        // Builds the request from accepted and otp alone, so the remaining OtpRequest field keeps
        // its default; as in updateTwoFactor, a 2xx status alone decides the result.
        val request = OtpRequest(accepted, otp = otp)
        val response = remonlineService.confirmTwoFactorLogin(request)

        if(response.isSuccessful) {
            Timber.d("FCM confirm response: ${response.message()}")
        }
        else {
            Timber.e("Fail: otp confirm")
            return false
        }
        return true
    }

    override suspend fun getConfigs(): Response<Config> {
        return remonlineService.getConfigs()
    }

    override suspend fun getCashBoxes(): Response<List<CashBoxResponse>> {
        Timber.d("Getting cashboxes ...")
        return remonlineService.getCashBoxes()
    }

    override suspend fun getGetReviews(filter: ReviewsRequest): Response<ReviewsResponse> {
        Timber.d("Getting reviews ...")
        // joinToString uses ", " as separator, so branches [3, 7] give "3, 7" and brStr "[3, 7]";
        // an empty list still sends "[]".
        var branches = filter.branches.joinToString{ "$it" }
        var brStr = "[$branches]"
        return remonlineService.getReviews(filter.start, filter.end, brStr,
                filter.page, filter.pageSize)
    }

    override suspend fun getDailyReportFiltered(filter: ReportsRequest): Response<ReportsResponse> {
        Timber.d("Getting filtered report ...")
        // An empty list yields null in place of "[]"; otherwise branches [3, 7] become the string
        // "[3, 7]".
        val branches = if(filter.branches.isEmpty()) null else
            "[${(filter.branches.joinToString{ "$it" })}]"
        // Order types follow the same rule: empty gives null, otherwise a bracketed,
        // comma-separated list.
        val orderTypes = if(filter.orderTypes.isEmpty()) null else
            "[${filter.orderTypes.joinToString{"$it"}}]"
        return remonlineService.getDailyReportFiltered(branches, filter.start, filter.end,
                orderTypes)
    }
}
