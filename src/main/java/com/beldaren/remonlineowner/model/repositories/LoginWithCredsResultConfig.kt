/*
 * Delegates to remoteDataSource.getConfigs() and hands back its Retrofit Response untouched, and
 * any exception from the call propagates to the caller.
 */
package com.beldaren.remonlineowner.model.repositories

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import retrofit2.Response

suspend fun Repository.loginWithCredsResultConfig(): Response<Config> = remoteDataSource.getConfigs()
