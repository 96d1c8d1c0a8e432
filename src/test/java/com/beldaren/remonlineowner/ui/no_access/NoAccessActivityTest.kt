/*
 * Opens NoAccessActivity directly with the NO_LICENSE extra for a signed-in owner. It checks the
 * paywall title and the retention sentence built from the company's PAID_TILL, then logs out.
 * Logout must start LoginActivity and leave the settings unauthenticated.
 */
package com.beldaren.remonlineowner.ui.no_access

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoAccessActivityTest {

    @Before
    fun setUp() {
        // The value is discarded; the read is made for TestApp's first-access work on the server.
        TestApp.server
    }

    @Test
    fun noLicenseShowsPaidTillYearOnAndLogoutOpensLogin() {
        TestApp.signIn("owner@demo.test")
        val intent = Intent(TestApp.app, NoAccessActivity::class.java).putExtra("ACCESS_TYPE", AccessType.NO_LICENSE)
        val screen = Robolectric.buildActivity(NoAccessActivity::class.java, intent).setup().get()

        // PAID_TILL 1706745599000 is 2024-01-31 23:59:59 UTC; a year on, in the company's dd.MM.yyyy (UTC).
        assertEquals(screen.getString(R.string.paywall_body_title), screen.findViewById<TextView>(R.id.title_tv).text.toString())
        // The date is PAID_TILL moved on by one year, 31.01.2024 to 31.01.2025, followed by the
        // description string.
        assertEquals(
            "Your data is kept until 31.01.2025. " + screen.getString(R.string.paywall_body_description),
            screen.findViewById<TextView>(R.id.sub_title_tv).text.toString()
        )

        // Logging out must both open the login screen and clear the stored authentication.
        screen.findViewById<View>(R.id.button_logout).performClick()
        assertEquals(LoginActivity::class.java.name, TestApp.nextStartedActivity().component!!.className)
        assertFalse(TestApp.app.settingsDataSource.isAuthenticated())
    }
}
