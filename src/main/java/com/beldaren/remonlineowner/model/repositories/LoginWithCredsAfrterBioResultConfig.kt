/*
 * Suspending Repository extension that returns remoteDataSource.getConfigs() unchanged, so a
 * non-2xx reply still arrives as a Response.
 */
package com.beldaren.remonlineowner.model.repositories

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import retrofit2.Response

suspend fun Repository.loginWithCredsAfrterBioResultConfig(): Response<Config> = remoteDataSource.getConfigs()
