/*
 * Acts as the data gateway behind the app's screens. It calls the remote source for login, token
 * refresh, employees, reports, cash boxes, reviews and version checks, keeps tokens and flags in
 * the settings source, caches employees in the local source, and publishes outcomes through
 * LiveData fields that callers fetch with the getters. Each login path follows the same order:
 * store the token pair, decode the employee id from the access token into userId, register the
 * Intercom user, fetch the config into configsRaw, then run processConfigs, which needs both
 * values already set. A 401 from the data calls blanks the tokens and posts true to authListener.
 * Most calls turn exceptions into Failure values with localized messages.
 */
package com.beldaren.remonlineowner.model.repositories

import android.content.Context
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.CashboxPermission
import com.beldaren.remonlineowner.enums.Permissions
import com.beldaren.remonlineowner.extentions.toDateTimeNull
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.local.ILocalDataSource
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.IRemoteDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBox
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxBranch
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.EmployeesListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import com.beldaren.remonlineowner.model.utils.handleApi
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import org.json.JSONObject
import timber.log.Timber

/**
 * Keeps per-session state in memory (configsRaw, configs, currency, userId). Only the login and
 * refresh paths fill it, so getters that read it return empty values until one of them has
 * succeeded.
 */
class Repository @Inject constructor(
    private val localDataSource: ILocalDataSource,
    internal val remoteDataSource: IRemoteDataSource,
    private val settingsDataSource: ISettingsDataSource,
    private val context: Context,
    private val filterRepository: IFilterRepository
): IRepository {
    /**
     * Shared by every login path and by checkVersion, so observers of this flag also see a version
     * check running.
     */
    private val loadingLoginStatus = MutableLiveData<Boolean>()
    private val loadingLogoutStatus = MutableLiveData<Boolean>()
    private val loadingEmployeesStatus = MutableLiveData<Boolean>()
    private val loadingReportStatus = MutableLiveData<Boolean>()
    private val loadingCashboxesStatus = MutableLiveData<Boolean>()

    /**
     * Reads configsRaw, not the configs map, and drops branches flagged deleted. Returns a fresh
     * empty list when no config is loaded or any link in the chain is null.
     */
    override fun getBranches(): ArrayList<Config.Company.Branches> {
        return if (configsRaw == null) {
            ArrayList()

        } else {
            configsRaw?.company?.branches?.filter {
                !it.deleted
            }?.let { ArrayList(it) } ?: ArrayList()
        }
    }

    /**
     * Same filtering as getBranches, applied to order types: deleted entries are dropped and a
     * missing config gives an empty list.
     */
    override fun getOrderTypes(): ArrayList<Config.Company.OrderTypes> {
        return if (configsRaw == null) {
            ArrayList()

        } else {
            configsRaw?.company?.orderTypes?.filter {
                !it.deleted
            }?.toList()?.let { ArrayList(it) } ?: ArrayList()
        }
    }

    /**
     * Returns null until a login or token refresh has loaded the config.
     */
    override fun getConfig(): Config? {
        return configsRaw
    }

    /**
     * Holds the outcome of the latest login attempt. It is set to null on a 401 so a stale success
     * is not delivered again.
     */
    private val logInResult = MutableLiveData<ApiResponse<AuthResponse>>()
    /**
     * Obtained once at construction. getEmployees returns this same instance each time.
     */
    private val employeesList: LiveData<List<EmployeeEntity>> = localDataSource.getEmployees()
    /**
     * Carries only failures or null. loadEmployees posts null on success and writes the employee
     * rows to the local source instead.
     */
    private val employeesResult = MutableLiveData<ApiResponse<LatestLoginsListResponse>>()
    private val cashBoxesResult = MutableLiveData<ApiResponse<CashBoxStore>>()
    /**
     * True means a call got a 401 and the user must log in again. Successful logins and
     * resetAuthListener put it back to false.
     */
    private val authListener = MutableLiveData<Boolean>()
    /**
     * Starts false and becomes true when a two-factor confirm or update call throws.
     */
    private val pushListener = MutableLiveData(false)
    /**
     * Maps branch id to branch name. processConfigs rebuilds it on each config load, and
     * processCashBoxes uses it to name cash box groups.
     */
    private var configs = HashMap<Int, String>()
    /**
     * Copied from the config by processConfigs. It stays empty until then and is stamped on every
     * CashBoxStore.
     */
    private var currency = ""
    /**
     * Written by getEmployeeId as a side effect of decoding the token. processConfigs compares it
     * with the stored user id.
     */
    private var userId = ""

    init {
        Timber.d("Init repository")
        // LiveData.setValue must run on the main thread, so the repository has to be constructed
        // there. The same holds for the getters below that assign value.
        authListener.value = false
    }

    override fun getAuthListener(): MutableLiveData<Boolean> {
        return authListener
    }

    override fun resetAuthListener() {
        authListener.value = false
    }

    override fun getLoadingLoginStatus(): MutableLiveData<Boolean> {
        return loadingLoginStatus
    }

    override fun getLoadingEmployeesStatus(): MutableLiveData<Boolean> {
        return loadingEmployeesStatus
    }

    override fun getLoadingLogoutStatus(): MutableLiveData<Boolean> {
        // Cleared to null on each fetch so a new observer does not receive the false left by an
        // earlier logout.
        loadingLogoutStatus.value = null
        return loadingLogoutStatus
    }

    override fun getLoadingCashboxesStatus(): MutableLiveData<Boolean> {
        return loadingCashboxesStatus
    }

    override fun getLogInResult(): LiveData<ApiResponse<AuthResponse>> {
        // Resetting here keeps a screen that starts observing from reacting to the previous login
        // result.
        logInResult.value = null
        return logInResult
    }

    override fun getCashBoxesInitial(): LiveData<ApiResponse<CashBoxStore>> {
        // Unlike getCashBoxes, this clears the last result first, so the observer starts with
        // neither an old list nor an old error.
        cashBoxesResult.value = null
        return cashBoxesResult
    }

    override fun getCashBoxes(): LiveData<ApiResponse<CashBoxStore>> {
        return cashBoxesResult
    }

    override fun getEmployees(): LiveData<List<EmployeeEntity>> {
        return employeesList
    }

    override fun getEmployeesResult(): LiveData<ApiResponse<LatestLoginsListResponse>> {
        return employeesResult
    }

    override fun getPushListener(): LiveData<Boolean> {
        // Reset to false on each fetch, so only a two-factor failure that happens after this call
        // raises it.
        pushListener.value = false
        return pushListener
    }

    /**
     * Must run after configsRaw is assigned and after getEmployeeId has set userId, because the
     * branch and order-type lists come from configsRaw rather than the argument. Example: with
     * stored user id 12 and token employee 15, the filter data is reset and 15 is stored; a second
     * login as 15 keeps the filters.
     */
    private fun processConfigs(configs: Config): HashMap<Int, String> {
        Timber.d("UserId: ${settingsDataSource.getUserId()}")
        Timber.d("UserId curr: ${this.userId}")

        if (this.userId != settingsDataSource.getUserId()) {
            filterRepository.resetData()
            settingsDataSource.setUserId(this.userId)
        }

        // The filter repository gets only non-deleted ids, while the name map below covers deleted
        // branches too. Cash boxes of a deleted branch therefore still get a name.
        filterRepository.updateBranches(ArrayList(getBranches().map {
            it.id
        }))

        filterRepository.updateOrderTypes(ArrayList(getOrderTypes().map {
            it.id
        }))

        // The map is returned rather than assigned here; callers store it into configs.
        val localConfigs = HashMap<Int, String>()
        configs.company.branches.forEach {
            localConfigs[it.id] = it.name
        }

        this.currency = configs.company.currency

        return localConfigs
    }

    /**
     * Posts its outcome to logInResult rather than returning it. On success it also saves the
     * login and password, which loginWithBiometric falls back to later.
     */
    override suspend fun loginWithCreds(user: String, password: String) {
        loadingLoginStatus.postValue(true)
        try {
            val request = handleApi { remoteDataSource.doLogin(user, password) }

            when (request) {
                is Failure -> {
                    // Rejected credentials are reported with a special code
                    if (request.code?.equals(HttpURLConnection.HTTP_BAD_REQUEST) == true) {
                        logInResult.postValue(Failure("", -200))

                    } else {
                        logInResult.postValue(request)
                    }
                    // The early return skips the final post at the end of the method, so the
                    // loading flag is cleared here.
                    loadingLoginStatus.postValue(false)
                    return
                }
                is Success -> {

                    // Tokens are saved first. If a later step throws, the catch posts a Failure
                    // while the new tokens stay saved.
                    settingsDataSource.setTokensPair(request.data.accessToken, request.data.refreshToken)
                    settingsDataSource.setTempLoginPass(user, password)

                    // getEmployeeId also sets userId, which processConfigs reads a few lines
                    // later. This call must stay before the config step.
                    val registration = Registration.create().withUserId(getEmployeeId(request.data.accessToken)).withUserAttributes(UserAttributes.Builder().withLanguageOverride(settingsDataSource.getLang()).build())
                    val intercom = Intercom.client()
                    intercom.loginIdentifiedUser(registration)

                    // A failed config fetch is ignored and the login still succeeds. configsRaw
                    // keeps its earlier value, and the branches, filters and currency are not
                    // refreshed.
                    val configsRequest = handleApi { loginWithCredsResultConfig() }
                    if (configsRequest is Success) {
                        configsRaw = configsRequest.data
                        configs = processConfigs(configsRequest.data)
                    }
                    remoteDataSource.regiterFCM(settingsDataSource.getDeviceToken())

                    // With fingerprint use switched on, a password login disables fingerprint
                    // auth, flags the fingerprint offer again and clears the local database.
                    if (settingsDataSource.getFingerPrintUsage()) {
                        settingsDataSource.offerFingerprint(true)
                        settingsDataSource.setFingerprintAuth(false)
                        localDataSource.clearDB()
                    }

                    // Posting false to authListener ends any re-login request that a 401 raised
                    // earlier.
                    logInResult.postValue(request)
                    authListener.postValue(false)
                }
            }

        } catch (ex: Exception) {
            // Exceptions become Failure values with a localized message and a null code, so
            // observers handle them like server failures. Only UnknownHostException and
            // TimeoutException get their own texts.
            if (ex is UnknownHostException) {
                Timber.d("Exception ex: ${ex.message}")
                logInResult.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                Timber.d("Exception ex: ${ex.message}")
                logInResult.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                ex.printStackTrace()
                Timber.d("Exception ex: ${ex.message}")
                logInResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }
        }
        loadingLoginStatus.postValue(false)
    }

    /**
     * Posts nothing to LiveData. Returns false on a Failure or on any exception, and true on
     * success even when the config fetch afterwards fails.
     */
    override suspend fun updateToken(): Boolean {
        try {
            val request = handleApi { remoteDataSource.refreshTokens(settingsDataSource.getAccessToken(), settingsDataSource.getRefreshToken()) }

            when (request) {
                is Failure -> {
                    Timber.d("Refresh failed logging with creds!!!")
                    return false
                }
                is Success -> {

                    settingsDataSource.setTokensPair(request.data.accessToken, request.data.refreshToken)

                    val registration =
                        Registration.create().withUserId(getEmployeeId(request.data.accessToken))
                            .withUserAttributes(
                                UserAttributes.Builder()
                                    .withLanguageOverride(settingsDataSource.getLang()).build()
                            )
                    val intercom = Intercom.client()
                    intercom.loginIdentifiedUser(registration)

                    // A config failure here is only logged. The refresh still counts as successful
                    // and the earlier config stays in place.
                    when (val configsRequest = handleApi { updateTokenResultConfig() }) {
                        is Success -> {
                            configsRaw = configsRequest.data
                            configs = processConfigs(configsRequest.data)
                        }
                        is Failure -> {
                            Timber.e(configsRequest.errorMessage)
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            Timber.e(ex)
            return false
        }
        return true
    }

    /**
     * Follows the same flow as loginWithCreds, except that it does not save the login and password
     * and does not reset fingerprint settings. Instead it calls encryptTokensPair after saving the
     * new tokens. Only loginWithBiometric calls it.
     */
    private suspend fun loginWithCredsAfrterBio(login: String, password: String) {
        loadingLoginStatus.postValue(true)
        try {
            val request = handleApi { remoteDataSource.doLogin(login, password) }

            when (request) {
                is Failure -> {
                    // Rejected credentials are reported with a special code
                    if (request.code?.equals(HttpURLConnection.HTTP_BAD_REQUEST) == true) {
                        logInResult.postValue(Failure("", -200))

                    } else {
                        logInResult.postValue(request)
                    }
                    loadingLoginStatus.postValue(false)
                    return
                }
                is Success -> {

                    settingsDataSource.setTokensPair(request.data.accessToken, request.data.refreshToken)

                    val registration = Registration.create().withUserId(getEmployeeId(request.data.accessToken)).withUserAttributes(UserAttributes.Builder().withLanguageOverride(settingsDataSource.getLang()).build())
                    val intercom = Intercom.client()
                    intercom.loginIdentifiedUser(registration)

                    // Runs after setTokensPair, so the pair being encrypted is the one just
                    // received.
                    settingsDataSource.encryptTokensPair()

                    val configsRequest = handleApi { loginWithCredsAfrterBioResultConfig() }
                    if (configsRequest is Success) {
                        configsRaw = configsRequest.data
                        configs = processConfigs(configsRequest.data)
                    }
                    remoteDataSource.regiterFCM(settingsDataSource.getDeviceToken())

                    logInResult.postValue(request)
                    authListener.postValue(false)
                }
            }

        } catch (ex: Exception) {
            if (ex is UnknownHostException) {
                Timber.d("Exception ex: ${ex.message}")
                logInResult.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                Timber.d("Exception ex: ${ex.message}")
                logInResult.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                ex.printStackTrace()
                Timber.d("Exception ex: ${ex.message}")
                logInResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }
        }
        loadingLoginStatus.postValue(false)
    }

    /**
     * Tries to refresh the stored tokens first. If that does not yield an authenticated session,
     * it falls back to a password login with the saved login and password.
     */
    override suspend fun loginWithBiometric() {
        loadingLoginStatus.postValue(true)
        try {
            val request = handleApi { remoteDataSource.refreshTokens(settingsDataSource.getAccessToken(), settingsDataSource.getRefreshToken()) }

            when (request) {
                is Failure -> {
                    Timber.d("Refresh failed logging with creds!!!")
                    // Falls back only when the failure carries code 200 and a saved login exists.
                    // Any other failure is posted as is.
                    if (request.code?.equals(HttpURLConnection.HTTP_OK) == true && settingsDataSource.getTempLoginPass().first.isNotEmpty()) {
                        Timber.d("Refresh failed logging with creds real!!!")
                        loginWithCredsAfrterBio(settingsDataSource.getTempLoginPass().first, settingsDataSource.getTempLoginPass().second)
                        // The fallback posts its own result and loading flags, so returning here
                        // skips the final post below.
                        return
                    } else {
                        Timber.d("Refresh failed logging with creds finish!!!")
                        logInResult.postValue(request)
                    }
                }
                is Success -> {
                    // This branch uses the saved pair without the empty-login check made in the
                    // failure branch.
                    if (!request.data.isAuthenticated) {
                        loginWithCredsAfrterBio(settingsDataSource.getTempLoginPass().first, settingsDataSource.getTempLoginPass().second)
                        return
                    } else {

                        settingsDataSource.setTokensPair(request.data.accessToken, request.data.refreshToken)

                        // Encryption follows saving, as in loginWithCredsAfrterBio.
                        settingsDataSource.encryptTokensPair()

                        val registration = Registration.create().withUserId(getEmployeeId(request.data.accessToken)).withUserAttributes(UserAttributes.Builder().withLanguageOverride(settingsDataSource.getLang()).build())
                        val intercom = Intercom.client()
                        intercom.loginIdentifiedUser(registration)

                        when (val configsRequest = handleApi { loginWithBiometricResultConfig() }) {
                            is Success -> {
                                configsRaw = configsRequest.data
                                configs = processConfigs(configsRequest.data)
                            }
                            is Failure -> {
                                Timber.e(configsRequest.errorMessage)
                            }
                        }

                        logInResult.postValue(request)
                        authListener.postValue(false)
                    }
                }
            }

        } catch (ex: Exception) {
            if (ex is UnknownHostException) {
                logInResult.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                logInResult.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                logInResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }
        }
        loadingLoginStatus.postValue(false)
    }

    /**
     * Logs in with a uuid. Success follows the loginWithCreds steps, including the fingerprint
     * reset, but no login and password are saved. A failure is posted unchanged, with no special
     * code, and falls through to the final loading post.
     */
    override suspend fun doQRLogin(uuid: String) {
        loadingLoginStatus.postValue(true)
        try {
            val request = handleApi { remoteDataSource.doQRLogin(uuid) }

            when (request) {
                is Failure -> {
                    logInResult.postValue(request)
                }
                is Success -> {

                    settingsDataSource.setTokensPair(request.data.accessToken, request.data.refreshToken)

                    val registration = Registration.create().withUserId(getEmployeeId(request.data.accessToken)).withUserAttributes(UserAttributes.Builder().withLanguageOverride(settingsDataSource.getLang()).build())
                    val intercom = Intercom.client()
                    intercom.loginIdentifiedUser(registration)

                    val configsRequest = handleApi { doQRLoginResultConfig() }
                    if (configsRequest is Success) {
                        configsRaw = configsRequest.data
                        configs = processConfigs(configsRequest.data)
                    }
                    remoteDataSource.regiterFCM(settingsDataSource.getDeviceToken())

                    if (settingsDataSource.getFingerPrintUsage()) {
                        settingsDataSource.offerFingerprint(true)
                        settingsDataSource.setFingerprintAuth(false)
                        localDataSource.clearDB()
                    }

                    logInResult.postValue(request)
                    authListener.postValue(false)
                }
            }

        } catch (ex: Exception) {
            if (ex is UnknownHostException) {
                logInResult.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                logInResult.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                logInResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }
        }
        loadingLoginStatus.postValue(false)
    }

    // Reads the employee id from the payload part of the JWT access token
    private fun getEmployeeId(token: String): String {
        // Takes the middle of the dot-separated JWT parts and decodes it with the URL-safe
        // alphabet. A token with fewer than two parts throws IndexOutOfBoundsException, and a
        // payload without employee_id throws JSONException; both land in the callers' catch
        // blocks.
        val jwt = token.split(".")
        val base64Url = jwt[1]
        val decodedBytes = Base64.decode(base64Url, Base64.URL_SAFE)
        val decodedString = String(decodedBytes)

        val jsonData = JSONObject(decodedString).getString("employee_id")
        // This side effect is what processConfigs relies on to detect a change of user.
        userId = jsonData
        return jsonData
    }

    /**
     * Merges three sources into EmployeeEntity rows: the employee list, the latest logins, and the
     * names and roles in configsRaw. Rows go to the local source; only failures go to
     * employeesResult.
     */
    override suspend fun loadEmployees() {
        loadingEmployeesStatus.postValue(true)
        var tmpEntities = LinkedList<EmployeeEntity>()
        try {
            val response = handleApi { remoteDataSource.getEmployees() }
            // Both calls run before either result is checked, so the logins call is made even when
            // the employee call fails.
            val loginsResponse = handleApi { loadEmployeesLoginsResult() }

            var employees = EmployeesListResponse()
            var log = LatestLoginsListResponse()

            when (response) {
                is Failure -> {
                    if (response.code?.equals(HttpURLConnection.HTTP_UNAUTHORIZED) == true) {
                        logInResult.postValue(null)
                        employeesResult.postValue(null)
                        authListener.postValue(true)
                        // Blank tokens together with authListener true send the user back to
                        // login. The posted results are nulled as well.
                        settingsDataSource.setTokensPair("", "")
                    } else {
                        employeesResult.postValue(response)
                    }
                }
                is Success -> {
                    employeesResult.postValue(null)
                    employees = response.data

                    when(loginsResponse) {
                        is Failure -> {
                            // A logins failure other than 401 is ignored. log stays empty, and
                            // employees are saved without last login time or ip.
                            if (loginsResponse.code?.equals(HttpURLConnection.HTTP_UNAUTHORIZED) == true) {
                                logInResult.postValue(null)
                                employeesResult.postValue(null)
                                authListener.postValue(true)
                                settingsDataSource.setTokensPair("", "")
                            }
                        }
                        is Success -> {
                            log = loginsResponse.data
                        }
                    }
                }
            }
            // Also runs after a failed employee call. employees is then empty, so putEmployees
            // receives an empty list.
            for (item in employees) {
                var employee = ""
                var role = ""
                // Names and roles come from configsRaw. An employee missing there, or loaded
                // before any config, gets empty strings.
                val configEmployee = configsRaw?.company?.empoyees?.firstOrNull { it.id == item.id }
                if (configEmployee != null) {
                    employee = configEmployee.counterparty?.fullname ?: ""
                    role = configEmployee.role?.name ?: ""
                }
                // Matches a login record by employee id; the first match is used if there are
                // several.
                val employeeLogin = log.firstOrNull { it.employee.id == item.id }

                var lastLogin: Date? = null
                var ip = ""

                if (employeeLogin != null) {
                    Timber.d("Adding entity with id: ${item.id}")
                    lastLogin = employeeLogin.createdAt.toDateTimeNull()
                    ip = employeeLogin.ip
                }

                // A non-empty phone gets a leading plus, so 123 becomes +123. Null and empty
                // values pass through unchanged.
                tmpEntities.add(
                    EmployeeEntity(
                        item.id,
                        employee,
                        role,
                        lastLogin,
                        ip,
                        if (!item.phone.isNullOrEmpty()) "+" + item.phone else item.phone
                    )
                )
            }

        } catch (ex: Exception) {
            // An exception inside the loop leaves the rows built so far, and those are still
            // written below.
            if (ex is UnknownHostException) {
                employeesResult.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                employeesResult.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                employeesResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }
        }
        Timber.d("Pushing entities: $tmpEntities")
        localDataSource.putEmployees(tmpEntities)
        loadingEmployeesStatus.postValue(false)
    }

    /**
     * Raw config from the last successful config load. Only the login and refresh paths set it;
     * the getters, loadEmployees and loadCashBoxes read it.
     */
    private var configsRaw: Config? = null

    override suspend fun loadReport(
        container: MutableLiveData<ApiResponse<ReportsResponse>>,
        status: MutableLiveData<Boolean>,
        start: Long,
        end: Long?
    ) {
    }

    /**
     * Unlike the other loaders, it posts to the container and status passed in by the caller, so
     * each caller owns its report result and loading flag.
     */
    override suspend fun loadReportFiltered(
        container: MutableLiveData<ApiResponse<ReportsResponse>>,
        status: MutableLiveData<Boolean>,
        reportFilter: ReportsRequest
    ) {
        status.postValue(true)

        try {
            val request = handleApi { remoteDataSource.getDailyReportFiltered(reportFilter) }
            when (request) {
                is Failure -> {
                    if (request.code?.equals(HttpURLConnection.HTTP_UNAUTHORIZED) == true) {
                        Timber.d("Report unauthorized repository: ${authListener.hasActiveObservers()}")
                        logInResult.postValue(null)
                        // On a 401 the caller's container is nulled along with the shared results.
                        container.postValue(null)
                        employeesResult.postValue(null)
                        authListener.postValue(true)
                        settingsDataSource.setTokensPair("", "")
                    } else {
                        Timber.d("Report unauthorized repo: ${request.code}")
                        container.postValue(request)
                    }
                }
                is Success -> {
                    Timber.d("Report unauthorized repo result not fail")
                    container.postValue(request)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.d("Filter exception: ${ex.message}")
            if (ex is UnknownHostException) {
                container.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                container.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                container.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }

        }
        status.postValue(false)
    }

    /**
     * Errors are not reported as a result. An exception only raises pushListener, and clearPush
     * runs whether or not the call threw.
     */
    override suspend fun confirmTwoFactorLogin(accept: Boolean) {
        val otp = settingsDataSource.getOTP()
        try {
            remoteDataSource.confirmTwoFactor(otp, accept, true)
        } catch (ex: Exception) {
            pushListener.postValue(true)
        }
        settingsDataSource.clearPush()
    }

    /**
     * Handled the same way as confirmTwoFactorLogin: an exception raises pushListener and the
     * stored push is cleared either way.
     */
    override suspend fun updateTwoFactorLogin(accept: Boolean, enable: Boolean) {
        val otp = settingsDataSource.getOTP()
        try {
            remoteDataSource.updateTwoFactor(otp, accept, enable)
        } catch (ex: Exception) {
            pushListener.postValue(true)
        }
        settingsDataSource.clearPush()
    }

    /**
     * The device token is read before clearAll wipes the settings. No exception is caught here, so
     * failures propagate to the caller.
     */
    override suspend fun logout() {
        val token = settingsDataSource.getDeviceToken()
        remoteDataSource.unregiterFCM(token)
        settingsDataSource.clearAll()
        localDataSource.clearDB()
        loadingLogoutStatus.postValue(false)
    }

    override fun isAuthenticated(): Boolean {
        return settingsDataSource.isAuthenticated()
    }

    // Groups cash boxes by branch name; global ones go to a separate group
    private fun processCashBoxes(incoming: List<CashBoxResponse>): CashBoxStore {
        // A non-global box whose branch id is missing from configs is filed under an empty name,
        // so all such boxes share one group. Example: boxes in branches 1 and 2 with configs {1:
        // Main} give a group Main and an empty-named group.
        val cashboxes = HashMap<String, ArrayList<CashBox>>()
        incoming.forEach {
            val key = if (it.isGlobal) {
                "global"

            } else {
                configs[it.branchId] ?: ""
            }

            val existing = cashboxes[key]
            if (existing == null) {
                cashboxes[key] = arrayListOf(
                    CashBox(
                        it.id,
                        it.isGlobal,
                        it.title,
                        it.balance,
                        it.type,
                        it.permissions
                    )
                )

            } else {
                existing.add(
                    CashBox(
                        it.id,
                        it.isGlobal,
                        it.title,
                        it.balance,
                        it.type,
                        it.permissions
                    )
                )
            }
        }

        // The global group is pulled out of the map so it is passed separately and never appears
        // among the branch groups. With no global boxes it becomes an empty list.
        val globalCb = cashboxes["global"]
        cashboxes.remove("global")

        val localCashBoxes = ArrayList<CashBoxBranch>()
        // Iteration follows HashMap order, so branch groups come out in no defined order.
        cashboxes.entries.forEach {
            localCashBoxes.add(
                CashBoxBranch(it.key, it.value)
            )
        }

        return CashBoxStore(
            currency,
            CashBoxBranch("global", globalCb ?: emptyList()),
            localCashBoxes
        )
    }

    /**
     * Posts either the filtered and grouped cash boxes or a Failure to cashBoxesResult. A 401
     * triggers the same session reset as the other loaders.
     */
    override suspend fun loadCashBoxes() {
        loadingCashboxesStatus.postValue(true)
        try {
            val response = handleApi { remoteDataSource.getCashBoxes() }
            when (response) {
                is Failure -> {
                    if (response.code?.equals(HttpURLConnection.HTTP_UNAUTHORIZED) == true) {
                        Timber.d("Report unauthorized repository: ${authListener.hasActiveObservers()}")
                        logInResult.postValue(null)
                        employeesResult.postValue(null)
                        cashBoxesResult.postValue(null)
                        authListener.postValue(true)
                        settingsDataSource.setTokensPair("", "")
                    } else {
                        cashBoxesResult.postValue(response)
                    }
                }
                is Success -> {
                    Timber.d("Report unauthorized repo result not fail")

                    // The user needs both the cashflow and the deposit permission. Missing either
                    // one, or having no config loaded, posts a generic error instead of a list.
                    val cashflow = if (getConfig()?.user?.permissions?.contains(
                            Permissions.PERMISSION_CASHBOX_CASHFLOW) == true) {
                        getConfig()?.user?.permissions?.contains(
                            Permissions.PERMISSION_CASHBOX_DEPOSIT
                        ) == true

                    } else {
                        false
                    }

                    if (cashflow) {

                        val results = response.data

                        // A box is kept only if the user's access list has an entry with its id
                        // that holds both view permissions. A box with no entry is dropped; an
                        // entry with only VIEW_BALANCE also hides the box.
                        fun checkPermissionMatch(cashBoxResponse: CashBoxResponse, permission: CashboxPermission): Boolean {
                            val property = getConfig()?.user?.access?.cashbox?.firstOrNull { cashBoxResponse.id == it.id } ?: return false
                            return property.permissions?.contains(permission.getValue()) == true
                        }

                        val permitted = results.filter {
                            checkPermissionMatch(it, CashboxPermission.VIEW_CASHFLOW)
                                    && checkPermissionMatch(it, CashboxPermission.VIEW_BALANCE)
                        }

                        cashBoxesResult.postValue(Success(processCashBoxes(permitted)))

                    } else {
                        cashBoxesResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.e("CashBoxException: $ex")
            ex.printStackTrace()

            if (ex is UnknownHostException) {
                cashBoxesResult.postValue(Failure(context.resources.getString(R.string.label_no_conntection_server), null, null))

            } else if (ex is TimeoutException) {
                cashBoxesResult.postValue(Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null))

            } else {
                cashBoxesResult.postValue(Failure(context.resources.getString(R.string.label_error), null, null))
            }
        }
        loadingCashboxesStatus.postValue(false)
    }

    /**
     * Returns its result instead of posting it, yet a 401 still triggers the same session reset as
     * the loaders.
     */
    override suspend fun getReviews(filter: ReviewsRequest): ApiResponse<ReviewsResponse> {
        return try {
            val request = handleApi { remoteDataSource.getGetReviews(filter) }
            when (request) {
                is Failure -> {
                    if (request.code?.equals(HttpURLConnection.HTTP_UNAUTHORIZED) == true) {
                        Timber.d("Report unauthorized repository: ${authListener.hasActiveObservers()}")
                        logInResult.postValue(null)
                        employeesResult.postValue(null)
                        cashBoxesResult.postValue(null)
                        authListener.postValue(true)
                        settingsDataSource.setTokensPair("", "")
                        // Rebuilds the failure with the same message and code but a null third
                        // field.
                        Failure(request.errorMessage, request.code, null)
                    } else {
                        request
                    }
                }
                is Success -> {
                    Timber.d("Report unauthorized repo result not fail")
                    request
                }
            }
        } catch (ex: Exception) {
            if (ex is UnknownHostException) {
                Failure(context.resources.getString(R.string.label_no_conntection_server), null, null)

            } else if (ex is TimeoutException) {
                Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null)

            } else {
                Failure(context.resources.getString(R.string.label_error), null, null)
            }
        }
    }

    /**
     * Drives loadingLoginStatus and clears it in both the try and the catch, because the
     * try-expression return leaves no shared final step.
     */
    override suspend fun checkVersion(): ApiResponse<CheckVersionResponse>{
        loadingLoginStatus.postValue(true)
        return try {
            val request = handleApi { remoteDataSource.checkVersion() }
            loadingLoginStatus.postValue(false)
            when (request) {
                is Failure -> {
                    if (request.code?.equals(HttpURLConnection.HTTP_UNAUTHORIZED) == true) {
                        Timber.d("Report unauthorized repository: ${authListener.hasActiveObservers()}")
                        logInResult.postValue(null)
                        employeesResult.postValue(null)
                        cashBoxesResult.postValue(null)
                        authListener.postValue(true)
                        settingsDataSource.setTokensPair("", "")
                        Failure(request.errorMessage, request.code, null)
                    } else {
                        request
                    }
                }
                is Success -> {
                    Timber.d("Report unauthorized repo result not fail")
                    request
                }
            }
        } catch (ex: Exception) {
            loadingLoginStatus.postValue(false)
            if (ex is UnknownHostException) {
                Failure(context.resources.getString(R.string.label_no_conntection_server), null, null)

            } else if (ex is TimeoutException) {
                Failure(context.resources.getString(R.string.label_server_not_responding) + "\n" + context.resources.getString(R.string.label_try_again_later), null, null)

            } else {
                Failure(context.resources.getString(R.string.label_error), null, null)
            }
        }
    }

    /**
     * The update-offer and force-update flags live entirely in the settings source; these four
     * methods only pass the calls through.
     */
    override fun checkUpdateOffered(): Boolean {
        return settingsDataSource.checkUpdateOffered()
    }

    override fun setUpdateOffered() {
        settingsDataSource.setUpdateOffered()
    }

    override fun checkForceUpdate(): Boolean {
        return settingsDataSource.checkForceUpdate()
    }

    override fun setForceUpdate() {
        settingsDataSource.setForceUpdate()
    }
}
