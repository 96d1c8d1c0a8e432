/*
 * Declares the app's data contract: config, employees, cash boxes, login and logout, reports,
 * reviews, two-factor confirmation and version checks. Work is declared as suspend functions,
 * while loading flags and many results are exposed as LiveData. Outcomes are wrapped in
 * ApiResponse, so observers tell Success from Failure. getReviews and checkVersion instead return
 * their ApiResponse directly to the calling coroutine.
 */
package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse

import java.util.ArrayList

interface IRepository {

    /**
     * Nullable, so callers must cope with a missing Config.
     */
    fun getConfig(): Config?

    fun getEmployees(): LiveData<List<EmployeeEntity>>
    fun getEmployeesResult() : LiveData<ApiResponse<LatestLoginsListResponse>>
    fun getCashBoxesInitial(): LiveData<ApiResponse<CashBoxStore>>
    fun getCashBoxes(): LiveData<ApiResponse<CashBoxStore>>

    fun getLoadingLoginStatus() : LiveData<Boolean>
    fun getLoadingLogoutStatus() : LiveData<Boolean>
    fun getLoadingEmployeesStatus() : LiveData<Boolean>
    fun getLoadingCashboxesStatus() : LiveData<Boolean>
    fun getLogInResult(): LiveData<ApiResponse<AuthResponse>>
    fun getAuthListener(): LiveData<Boolean>
    fun getPushListener(): LiveData<Boolean>

    fun getBranches(): ArrayList<Config.Company.Branches>
    fun getOrderTypes(): ArrayList<Config.Company.OrderTypes>

    /**
     * Returns Unit, so the caller gets no result from the call itself and must run it from a
     * coroutine.
     */
    suspend fun loadEmployees()
    suspend fun loadCashBoxes()
    /**
     * Takes the destination container and status LiveData as arguments, so each caller supplies
     * its own; start is required while end may be null.
     */
    suspend fun loadReport(container :MutableLiveData<ApiResponse<ReportsResponse>>, status:MutableLiveData<Boolean>,start : Long, end : Long?)
    suspend fun loadReportFiltered(
        container: MutableLiveData<ApiResponse<ReportsResponse>>,
        status: MutableLiveData<Boolean>,
        reportFilter: ReportsRequest,
    )

    suspend fun loginWithCreds(user: String, password: String)
    suspend fun loginWithBiometric()
    suspend fun logout()
    /**
     * Among the suspend functions here, this is the only one besides getReviews and checkVersion
     * that returns a value.
     */
    suspend fun updateToken() : Boolean
    suspend fun doQRLogin(uuid: String)

    suspend fun getReviews(filter: ReviewsRequest): ApiResponse<ReviewsResponse>

    suspend fun updateTwoFactorLogin(accept: Boolean, enable: Boolean)
    suspend fun confirmTwoFactorLogin(accept: Boolean)

    suspend fun checkVersion(): ApiResponse<CheckVersionResponse>
    /**
     * The check and set pairs take no arguments, so setForceUpdate and setUpdateOffered can only
     * set these flags, not clear them, through this interface.
     */
    fun checkForceUpdate(): Boolean
    fun setForceUpdate()
    fun checkUpdateOffered(): Boolean
    fun setUpdateOffered()
    fun isAuthenticated(): Boolean
    fun resetAuthListener()
}
