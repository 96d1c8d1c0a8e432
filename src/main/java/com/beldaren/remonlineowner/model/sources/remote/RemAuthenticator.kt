/*
 * Answers OkHttp's authentication challenges by refreshing the token pair and replaying the
 * rejected request. Because the method is synchronized, concurrent challenges queue: the first one
 * refreshes and stores the new pair, and later ones see a stored token that differs from the one
 * they sent and simply retry with it. When refreshing fails or throws, the login screen starts in
 * a fresh task and null is returned, so OkHttp hands the original error response back to the
 * caller.
 */
package com.beldaren.remonlineowner.model.sources.remote

import android.content.Context
import android.content.Intent
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
import com.beldaren.remonlineowner.ui.login.LoginActivity
import javax.inject.Inject
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import timber.log.Timber

class RemAuthenticator @Inject constructor(
        private val settingsDataSource: SettingsDataSource,
        private val remTokenService: RemTokenService,
        private val context: Context
    ) : Authenticator {

        companion object {
            val UNAUTHORIZED_CODE = -1
        }

        // One refresh at a time: calls challenged together would otherwise all spend the same
        // refresh token.
        @Synchronized
        override fun authenticate(route: Route?, response: Response): Request? {
            Timber.e("Access token headers")
            // A call that waited while another refreshed the pair retries with the new token.
            val accessToken = settingsDataSource.getAccessToken()
            // Example: a request sent "Bearer a1" while settings now hold "b2" is retried with
            // "Bearer b2" and no refresh call. An empty stored token falls through to a refresh.
            if (accessToken.isNotEmpty() && response.request.header("Authorization") != "Bearer $accessToken")
                return response.request.newBuilder().header("Authorization", "Bearer $accessToken").build()
            val refreshTokenRequest = RefreshTokenRequest(settingsDataSource.getRefreshToken())

            try {
                // This is a synchronous call that blocks the OkHttp thread that received the
                // challenge until the refresh finishes.
                val refreshTokenResponse = remTokenService.refreshToken(refreshTokenRequest).execute()

                val responseBody = refreshTokenResponse.body()
                Timber.e("Refresh token headers: ${refreshTokenResponse.headers()}")
                // A non-2xx status, a missing body, or either token null or empty all count as
                // failure, so a pair is stored only when both tokens are present.
                if (!refreshTokenResponse.isSuccessful || responseBody == null || responseBody.accessToken.isNullOrEmpty() || responseBody.refreshToken.isNullOrEmpty()) {
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // context, and CLEAR_TASK drops the existing back stack.
                    context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    return null
                } else {
                    Timber.e("refresh Data: ${refreshTokenResponse.code()} \n --- ${refreshTokenResponse.errorBody()} \n --- ${refreshTokenResponse.message()} \n}")
                    settingsDataSource.setTokensPair(responseBody.accessToken, responseBody.refreshToken)
                }

                // Removing the header before adding it leaves the replayed request with exactly
                // one Authorization header, which carries the new token.
                return response.request.newBuilder()
                    .removeHeader("Authorization")
                    .addHeader("Authorization", "Bearer ${responseBody.accessToken}")
                    .build()
            } catch (e: Exception) {
                context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                return null
            }
        }

    }
