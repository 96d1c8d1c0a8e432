/*
 * Robolectric tests of where SplashActivity sends the user. With no stored tokens it starts
 * LoginActivity. With tokens for a company whose licence has expired, it starts NoAccessActivity
 * with the NO_LICENSE access type.
 */
package com.beldaren.remonlineowner.ui

import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        TestApp.server
    }

    @Test
    fun withoutStoredSessionOpensLogin() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertEquals(LoginActivity::class.java.name, TestApp.nextStartedActivity().component!!.className)
    }

    @Test
    fun storedSessionOfExpiredCompanyOpensNoAccess() {
        // storeSession rather than signIn: only tokens are stored, so SplashActivity itself
        // performs the refresh and the licence check.
        TestApp.storeSession("owner@demo.test")
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        val intent = TestApp.nextStartedActivity()
        assertEquals(NoAccessActivity::class.java.name, intent.component!!.className)
        assertEquals(AccessType.NO_LICENSE, intent.getSerializableExtra("ACCESS_TYPE"))
    }
}
