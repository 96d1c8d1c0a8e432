package com.beldaren.remonlineowner

import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import stubs.keystore.AndroidKeyStore

/**
 * Test support: the stubs/ API server on 127.0.0.1 for the app, the device's keystore, a stored session, and waiting on
 * the app's threads.
 */
object TestApp {

    private val startedServer: ApiServer by lazy { ApiServer.start().also { System.setProperty("api.url", it.url()) } }

    /**
     * The server, started once in each of the host's sandboxes; the app is pointed at it and the keystore installed again
     * for each test, as another sandbox's server may have taken the URL and the host drops the keystore after a test.
     */
    val server: ApiServer
        get() = startedServer.also { System.setProperty("api.url", it.url()); AndroidKeyStore.install() }

    val app: RemOnlineDirectorApplication
        get() = RuntimeEnvironment.getApplication() as RemOnlineDirectorApplication

    /** A session as a sign-in leaves it: the server's tokens for [login] in the app's settings. */
    fun storeSession(login: String) {
        val tokens = server.issueTokens(login)
        app.settingsDataSource.setTokensPair(tokens[0], tokens[1])
    }

    /** A stored session refreshed and its config loaded, as SplashActivity leaves it before Main (behind the licence check). */
    fun signIn(login: String) {
        storeSession(login)
        check(runBlocking { app.repository.updateToken() })
    }

    /** Idles the main looper until [done] holds: the app works on IO coroutines and OkHttp threads. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun nextStartedActivity(timeoutMs: Long = 15000): Intent {
        var intent: Intent? = null
        waitFor(timeoutMs) { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }
}
