/*
 * Builds the two HTTP API clients. Both share the same base URL and Gson conversion. The main
 * service's client gets both auth hooks, and the token service's client gets only the interceptor.
 */
package com.beldaren.remonlineowner.di

import com.beldaren.remonlineowner.BuildConfig
import com.beldaren.remonlineowner.model.sources.remote.RemAuthInterceptor
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.RemOnlineService
import com.beldaren.remonlineowner.model.sources.remote.RemTokenService
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

@Module
class RetrofitModule {

    /**
     * The system property "api.url" (set by the start command and the tests) replaces
     * BuildConfig.API_URL. It is read when a service is built, not when the module is created.
     */
    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("api.url") ?: BuildConfig.API_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Singleton
    @Provides
    fun provideRemOnlineService(remAuthenticator: RemAuthenticator, remAuthInterceptor: RemAuthInterceptor): RemOnlineService {
        val client = OkHttpClient.Builder()
            .addInterceptor(remAuthInterceptor)
            .authenticator(remAuthenticator)
            .build()
        return retrofit(client).create(RemOnlineService::class.java)
    }

    @Singleton
    @Provides
    fun provideRemTokenService(remAuthInterceptor: RemAuthInterceptor): RemTokenService {
        // No authenticator here, because RemAuthenticator itself needs RemTokenService; injecting
        // it into this method would make a dependency cycle the graph can't build. A 401 from a
        // token call is returned as is.
        val client = OkHttpClient.Builder()
            .addInterceptor(remAuthInterceptor)
            .build()
        return retrofit(client).create(RemTokenService::class.java)
    }
}
