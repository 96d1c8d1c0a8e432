/*
 * Robolectric tests of the app's repository against the stub API server. They cover a token
 * refresh on an expired access token, a single shared refresh for concurrent calls, a refused
 * refresh sending the user to login, error mapping in handleApi, server errors passed through,
 * cash box access rights and the filter reset when another user's config loads. TestApp.signIn
 * stores tokens and refreshes them before the call under test. Results arrive through LiveData, so
 * tests idle the main looper with waitFor until a value is posted.
 */
package com.beldaren.remonlineowner.model.repositories

import android.content.Context
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.utils.handleApi
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.ui.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    /**
     * Getters rather than stored values, so each access reads the current test's application and
     * its repository.
     */
    private val repo get() = TestApp.app.repository
    private val settings get() = TestApp.app.settingsDataSource
    private val prefs get() = TestApp.app.getSharedPreferences(TestApp.app.getString(R.string.prefs_name), Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Read only for its side effect: it points api.url at the running server and installs the
        // keystore before the app makes any call.
        TestApp.server
    }

    /**
     * The LiveData is taken before loading so it exists to receive the result. The value may be
     * posted after loadCashBoxes returns, so waitFor idles until it is non-null.
     */
    private fun loadCashBoxes(): ApiResponse<CashBoxStore> {
        val result = repo.getCashBoxesInitial()
        runBlocking { repo.loadCashBoxes() }
        TestApp.waitFor { result.value != null }
        return result.value!!
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        TestApp.signIn("owner@demo.test")
        val oldRefresh = settings.getRefreshToken()
        // From here the server rejects the current access token. The first call must therefore
        // refresh, and a refresh token different from oldRefresh proves that a refresh took place.
        TestApp.server.expireAccessTokens()

        assertTrue(loadCashBoxes() is Success)
        assertNotEquals(oldRefresh, settings.getRefreshToken())
        assertTrue(settings.getAccessToken().isNotEmpty())
    }

    @Test
    fun callsChallengedTogetherShareOneRefresh() {
        TestApp.signIn("owner@demo.test")
        TestApp.server.expireAccessTokens()

        val request = ReviewsRequest(1, 5, "2024-01-01T00:00:00Z", "2024-01-31T23:59:59Z", listOf(), 1, 10)
        // Eight calls on IO threads meet the expired token at about the same moment. All must
        // succeed, and none may start an activity such as login.
        val results = runBlocking { (1..8).map { async(Dispatchers.IO) { repo.getReviews(request) } }.awaitAll() }
        assertTrue(results.all { it is Success })
        assertEquals(null, shadowOf(TestApp.app).nextStartedActivity)
    }

    @Test
    fun baseViewModelSharesTheAppsRepository() {
        val base = TestApp.app.viewModelFactory.create(BaseViewModel::class.java)
        // The same LiveData instance, so an auth failure the repository reports is seen through
        // view models built by the app's factory.
        assertSame(repo.getAuthListener(), base.getAuthListener())
    }

    @Test
    fun refusedRefreshOpensLogin() {
        TestApp.signIn("owner@demo.test")
        // Keeps the access token but swaps in a refresh token the server does not know, so the
        // refresh after expiry is refused.
        settings.setTokensPair(settings.getAccessToken(), "unknown-refresh-token")
        TestApp.server.expireAccessTokens()

        runBlocking { repo.loadCashBoxes() }

        assertEquals(LoginActivity::class.java.name, TestApp.nextStartedActivity().component!!.className)
        assertEquals(true, repo.getAuthListener().value)
        assertEquals("", settings.getAccessToken())
    }

    @Test
    fun handleApiMapsNoConnectionAndOtherErrors() {
        val url = System.getProperty("api.url")
        // Points the app at an address with no API server, so the call fails to connect. The
        // finally block restores the real URL even if checkVersion throws.
        System.setProperty("api.url", "http://127.0.0.1:9/")
        val noConnection = try { runBlocking { repo.checkVersion() } } finally { System.setProperty("api.url", url) }
        // A connection failure maps to a Failure with a null code and the no-connection string
        // resource.
        assertEquals(null, (noConnection as Failure).code)
        assertEquals(R.string.label_no_conntection_server, noConnection.stringId)

        val other = runBlocking { handleApi<Any> { throw IllegalStateException("broken") } } as Failure
        // Any other exception becomes a Failure with its message and code 999. other.e is reused
        // so the equality ignores the exception instance.
        assertEquals(Failure("broken", 999, other.e), other)
    }

    @Test
    fun serverErrorReachesTheCallerWithItsCodeAndMessage() {
        val result = repo.getLogInResult()
        runBlocking { repo.doQRLogin("no-such-code") }
        TestApp.waitFor { result.value != null }

        // The server's 400 reaches the LiveData with its HTTP status text and code.
        assertEquals(Failure("Bad Request", 400), result.value)
    }

    @Test
    fun cashBoxesNeedCashflowAndDepositRightsAndBoxViewRights() {
        TestApp.signIn("maria@demo.test")
        val boxes = (loadCashBoxes() as Success).data
        // This restricted login gets only box 2, in the company section, and no branch sections.
        // The manager login gets a Failure carrying the generic error string.
        assertEquals(listOf(2), boxes.globalCashBox!!.cashBoxes.map { it.id })
        assertTrue(boxes.cashboxBranches.isEmpty())

        TestApp.signIn("manager@demo.test")
        assertEquals(TestApp.app.getString(R.string.label_error), (loadCashBoxes() as Failure).errorMessage)
    }

    @Test
    fun configOfAnotherUserResetsFilters() {
        TestApp.signIn("owner@demo.test")
        prefs.edit().putBoolean("cashbox_filter_active", true).commit()

        // Signing in again as the same user keeps the stored flag. A different user's config
        // removes the key entirely rather than setting it false.
        TestApp.signIn("owner@demo.test")
        assertTrue(prefs.getBoolean("cashbox_filter_active", false))

        TestApp.signIn("manager@demo.test")
        assertFalse(prefs.contains("cashbox_filter_active"))
    }
}
