/*
 * A single Robolectric test that the employee-field switches change the live employees list in a
 * MainActivity that stays open. It opens the employees settings from the settings tab, shows the
 * employees tab, then toggles switches in a separate EmployeesSettingsActivity built from the
 * captured intent. It then waits for the chosen row to change.
 */
package com.beldaren.remonlineowner.ui.settings.employees

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class EmployeesSettingsActivityTest {

    @Before
    fun setUp() {
        TestApp.server
    }

    /** Which parts of Ivan's row are shown: name, role, entrance, IP, call, SMS. */
    private fun ivan(main: MainActivity): List<Boolean> {
        val recycler = main.findViewById<RecyclerView>(R.id.employees_recycler)
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.employee_name).text == "Ivan Petrenko" }
        return listOf(R.id.employee_name, R.id.employee_role_exact, R.id.employee_entrance_exact, R.id.employee_ip_exact,
            R.id.employee_frame_call, R.id.employee_frame_sms).map { row.findViewById<View>(it).isShown }
    }

    @Test
    fun switchesTurnFieldsOffAndOnInTheLiveList() {
        TestApp.signIn("owner@demo.test")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.botton_nav_menu)
        nav.selectedItemId = R.id.settings_fragment_nav
        TestApp.waitFor { main.findViewById<View>(R.id.settings_employees_frame) != null }
        main.findViewById<View>(R.id.settings_employees_frame).performClick()
        val intent = TestApp.nextStartedActivity()
        assertEquals(EmployeesSettingsActivity::class.java.name, intent.component!!.className)

        nav.selectedItemId = R.id.employees_fragment_nav
        // Waits for at least three laid-out rows before searching for the row.
        TestApp.waitFor { (main.findViewById<RecyclerView>(R.id.employees_recycler)?.childCount ?: 0) > 2 }
        assertEquals(listOf(true, true, true, true, true, true), ivan(main))

        // Built from the intent the click produced, so the activity gets the same extras as when
        // the app opens it.
        val settings = Robolectric.buildActivity(EmployeesSettingsActivity::class.java, intent).setup().get()
        val frames = listOf(R.id.settings_frame_entrance, R.id.settings_frame_ip, R.id.settings_frame_call_button, R.id.settings_frame_sms_button)
        val switches = listOf(R.id.settings_switch_entrance, R.id.settings_switch_ip, R.id.settings_switch_call_button, R.id.settings_switch_sms_button)
        // All four switches start on, so one click on each frame turns them off. Name and role
        // have no switch here and stay shown.
        frames.forEach { settings.findViewById<ViewGroup>(it).performClick() }
        assertEquals(listOf(false, false, false, false), switches.map { settings.findViewById<SwitchCompat>(it).isChecked })
        // The change must reach the list in the still-open MainActivity without reopening it,
        // hence the polling.
        TestApp.waitFor { ivan(main) == listOf(true, true, false, false, false, false) }

        // Clicking only the first two frames turns entrance and IP back on, while call and SMS
        // stay off.
        frames.take(2).forEach { settings.findViewById<ViewGroup>(it).performClick() }
        TestApp.waitFor { ivan(main) == listOf(true, true, true, true, false, false) }

    }
}
