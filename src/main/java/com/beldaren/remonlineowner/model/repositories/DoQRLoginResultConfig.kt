/*
 * Wraps remoteDataSource.getConfigs() as a suspending Repository extension that returns the raw
 * Retrofit response.
 */
package com.beldaren.remonlineowner.model.repositories

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import retrofit2.Response

suspend fun Repository.doQRLoginResultConfig(): Response<Config> = remoteDataSource.getConfigs()
