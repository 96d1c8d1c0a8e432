/*
 * Robolectric tests for the about and appearance settings screens. Each test builds its activity
 * through the full lifecycle with a signed-in user, clicks views, and reads back either the intent
 * that was started or the stored preference. Both screens must also react to a push broadcast
 * while in front by adding a fragment tagged push_dialog. A dialog shown before the screen is
 * recreated must be gone afterwards. offersPendingPush is shared by all three tests and runs last,
 * or just before recreate, because it leaves a dialog on screen.
 */
package com.beldaren.remonlineowner.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog
import com.beldaren.remonlineowner.ui.settings.about.AboutActivity
import com.beldaren.remonlineowner.ui.settings.appearance.AppearanceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutAppearanceTest {

    @Before
    fun setUp() {
        // The value is discarded, so this line matters only for whatever reading TestApp.server
        // does.
        TestApp.server
        TestApp.signIn("owner@demo.test")
    }

    @Test
    fun aboutShowsVersionAndOpensAccountMailAndPrivacy() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.8.2", about.findViewById<TextView>(R.id.about_version).text.toString())

        // Clicks the view and returns TestApp.nextStartedActivity(), so each assertion reads the
        // intent produced by its own click, in click order.
        fun opens(id: Int): Intent { about.findViewById<View>(id).performClick(); return TestApp.nextStartedActivity() }
        assertEquals("https://brand-a.example/login", opens(R.id.about_enter_account).dataString)
        val mail = opens(R.id.about_email_frame)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("support@brand-a.example", mail.data!!.schemeSpecificPart)
        assertEquals("https://brand-a.example/privacy-policy/", opens(R.id.about_confidential_frame).dataString)
        offersPendingPush(about)
    }

    @Test
    fun appearanceSwitchStoresShowCoins() {
        val prefs = TestApp.app.getSharedPreferences("rem_prefs", Context.MODE_PRIVATE)
        val screen = Robolectric.buildActivity(AppearanceActivity::class.java).setup().get()
        val switch = screen.findViewById<SwitchCompat>(R.id.appearance_switch_show_coins)
        assertFalse(switch.isChecked)

        screen.findViewById<View>(R.id.appearance_frame_show_coins).performClick()
        // The click goes to the frame, not the switch. The first click must both check the switch
        // and write true under rem_show_coins, and the second clears both. Each getBoolean default
        // is the opposite of the expected value, so a missing key also fails.
        assertTrue(switch.isChecked && prefs.getBoolean("rem_show_coins", false))
        screen.findViewById<View>(R.id.appearance_frame_show_coins).performClick()
        assertFalse(switch.isChecked || prefs.getBoolean("rem_show_coins", true))
        offersPendingPush(screen)
    }

    @Test
    fun aPushDialogShownWhenTheScreenIsRecreatedIsClosed() {
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        offersPendingPush(controller.get())
        controller.recreate()
        // After recreate, controller.get() returns the new activity instance, so this polls the
        // recreated screen, not the old one, until no push_dialog fragment remains.
        TestApp.waitFor { controller.get().supportFragmentManager.findFragmentByTag("push_dialog") == null }
    }

    /** A two-factor push arriving while the screen is in front (NotificationService's broadcast) opens the offer dialog. */
    private fun offersPendingPush(screen: AppCompatActivity) {
        // Stores a pending code before the broadcast; the wait below expects the broadcast to lead
        // to the offer dialog.
        TestApp.app.settingsDataSource.setOTP("000000", null)
        // setPackage limits delivery to receivers in this app's package.
        screen.sendBroadcast(Intent("com.beldaren.PUSH_ACTION").setPackage(screen.packageName))
        TestApp.waitFor { screen.supportFragmentManager.findFragmentByTag("push_dialog") is PushOfferDialog }
    }
}
