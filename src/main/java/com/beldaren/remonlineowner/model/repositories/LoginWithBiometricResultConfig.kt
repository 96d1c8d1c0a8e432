/*
 * Delegates straight to remoteDataSource.getConfigs() as a suspending Repository extension, adding
 * no mapping or error handling of its own.
 */
package com.beldaren.remonlineowner.model.repositories

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import retrofit2.Response

suspend fun Repository.loginWithBiometricResultConfig(): Response<Config> = remoteDataSource.getConfigs()
