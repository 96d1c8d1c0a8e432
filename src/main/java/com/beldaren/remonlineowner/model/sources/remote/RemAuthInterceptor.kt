/*
 * OkHttp interceptor that adds headers to each outgoing request before it is sent. Login calls get
 * only the client agent header, while other calls also get the stored access token as a Bearer
 * credential plus JSON Accept and Content-Type headers.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class RemAuthInterceptor @Inject constructor(
        private val settingsDataSource: SettingsDataSource
    ) : Interceptor {

        /**
         * Interceptor class for setting of the headers for every request
         */
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val url = chain.request().url.encodedPath
            Timber.e("Encoded path: $url")

            // The path match ignores case, so both /v1/auth/login and /v1/auth/2fa/login skip the
            // token. The token is read from settings on every call, so a newly stored pair applies
            // from the next request.
            return if (!url.contains("/login", true)) {
                chain.proceed(chain.request()
                    .newBuilder()
                    .addHeader("Authorization", "Bearer ${settingsDataSource.getAccessToken()}")
                    .addHeader("X-Client-Agent", "beldaren-mobile-boss/Android/1.8.2")
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .build())
            } else {
                chain.proceed(chain.request().newBuilder().addHeader("X-Client-Agent", "beldaren-mobile-boss/Android/1.8.2").build())
            }
        }
    }
