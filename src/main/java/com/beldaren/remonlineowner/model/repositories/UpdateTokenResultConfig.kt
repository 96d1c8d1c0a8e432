/*
 * Suspending Repository extension that fetches the config through remoteDataSource.getConfigs(),
 * and callers should check isSuccessful before reading body().
 */
package com.beldaren.remonlineowner.model.repositories

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import retrofit2.Response

suspend fun Repository.updateTokenResultConfig(): Response<Config> = remoteDataSource.getConfigs()
