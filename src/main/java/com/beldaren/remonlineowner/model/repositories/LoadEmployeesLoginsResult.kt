/*
 * Suspending Repository extension that passes remoteDataSource.getLogins() straight through, so
 * callers must check the Retrofit response status and body.
 */
package com.beldaren.remonlineowner.model.repositories

import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import retrofit2.Response

suspend fun Repository.loadEmployeesLoginsResult(): Response<LatestLoginsListResponse> = remoteDataSource.getLogins()
