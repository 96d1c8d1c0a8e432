/*
 * Tests FilterReportActivity, opened either from the report toolbar or built on its own. For each
 * parameter it starts a FilterParameterActivity, whose result the tests feed back through
 * Robolectric's receiveResult. The tests check the hints (All, Not selected, or a count of picked
 * locations) and that order does not matter when comparing picks. They also check that Back with
 * unsaved changes asks first, and that Done with one location reloads the report with smaller sums
 * and a different filter icon. Indian time is fixed by the DeviceTime rule.
 */
package com.beldaren.remonlineowner.ui.report.filter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.beldaren.remonlineowner.DeviceTime
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import com.beldaren.remonlineowner.ui.report.ReportFragmentTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FilterReportActivityTest {

    @get:Rule
    val time = DeviceTime("Asia/Kolkata")

    @Before
    fun setUp() {
        TestApp.server
    }

    @Test
    fun locationFilterIsStoredShownAndReloadsThePages() {
        val main = ReportFragmentTest.openReport(coins = false)
        val toolbar = main.findViewById<Toolbar>(R.id.report_toolbar)
        toolbar.menu.performIdentifierAction(R.id.action_report_filter, 0)
        val filterIntent = shadowOf(main).nextStartedActivityForResult.intent
        val filter = Robolectric.buildActivity(FilterReportActivity::class.java, filterIntent).setup().get()
        // With nothing chosen yet, the location hint reads All.
        assertEquals("All", filter.findViewById<TextView>(R.id.report_filter_location_text).text.toString())

        // Order types: the company's non-deleted ones; leaving with all of them changes nothing.
        val types = openParameter(filter, R.id.report_filter_button_order_type, 3)
        assertEquals(listOf("Repair", "Warranty", "Diagnostics"), rows(types).map { it.findViewById<TextView>(R.id.item_location_name).text.toString() })
        // Leaving the picker with every type still checked leaves the hint at All.
        back(filter, types)
        assertEquals("All", filter.findViewById<TextView>(R.id.report_filter_order_type_text).text.toString())

        // Locations: non-deleted branches, the archived one struck through; all off, then Kyiv only.
        val places = openParameter(filter, R.id.report_filter_button_location, 1)
        val names = rows(places).map { it.findViewById<TextView>(R.id.item_location_name) }
        assertEquals(listOf("Kyiv Center", "Lviv", "Odesa"), names.map { it.text.toString() })
        // Only the third branch, Odesa, is drawn struck through.
        assertEquals(listOf(false, false, true), names.map { it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0 })
        // With every row checked, the button turns them all off, and its label then offers to turn
        // them all on again.
        places.findViewById<View>(R.id.filter_location_button_select_all).performClick()
        TestApp.waitFor { rows(places).none { it.findViewById<CheckBox>(R.id.item_location_checkbox).isChecked } }
        assertEquals("Turn all on", places.findViewById<TextView>(R.id.filter_location_select_all_text).text.toString())
        // Checks only the first row, Kyiv Center.
        rows(places)[0].performClick()
        back(filter, places)
        // When not every location is picked, the hint shows how many are.
        assertEquals("1", filter.findViewById<TextView>(R.id.report_filter_location_text).text.toString())
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.report_filter_reset).visibility)

        // Back with changes asks first; Cancel stays.
        filter.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Discard changes?", ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The negative button is Cancel, which closes only the dialog and leaves the filter open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(filter.isFinishing)

        filter.findViewById<View>(R.id.report_filter_button_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // Passes RESULT_OK with no data to the report, as Done returned it.
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_OK, null)
        val icon = toolbar.menu.findItem(R.id.action_report_filter).icon
        TestApp.waitFor { ReportFragmentTest.badges(main)[0] == "2 orders" }
        // The filter icon switches to the in-use drawable.
        assertEquals(R.drawable.ic_filter_used, shadowOf(icon).createdFromResId)
        // Sums for Kyiv Center only. Cash total 4 900, profit 3 130 and payback -600 match the
        // Kyiv Center rows of the unfiltered tables.
        assertEquals(listOf("2 orders", "3 700 ₴", "3 orders", "-600 ₴", "4 900 ₴", "3 130 ₴"), ReportFragmentTest.badges(main))
    }

    @Test
    fun hintsAndChangeDetection() {
        TestApp.signIn("owner@demo.test")
        // Built without an intent, straight after sign-in.
        val filter = Robolectric.buildActivity(FilterReportActivity::class.java).setup().get()
        val hint = filter.findViewById<TextView>(R.id.report_filter_location_text)

        // Location ids are compared as a set, so a new order of the same ids still counts as All.
        pick(filter, intArrayOf(3, 1, 2)) // the same branches in another order: no change
        assertEquals("All", hint.text.toString())
        // An empty array is a valid result and reads as Not selected.
        pick(filter, intArrayOf())
        assertEquals("Not selected", hint.text.toString())
        pick(filter, intArrayOf(2, 1))
        assertEquals("2", hint.text.toString())
        // A picker that returns no result keeps the picks.
        cancel(filter, R.id.report_filter_button_location)
        assertEquals("2", hint.text.toString())
        cancel(filter, R.id.report_filter_button_order_type)
        assertEquals("All", filter.findViewById<TextView>(R.id.report_filter_order_type_text).text.toString())

        filter.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { filter.isFinishing }
        // A fresh filter shows All again, so the discarded picks were not stored.
        val again = Robolectric.buildActivity(FilterReportActivity::class.java).setup().get()
        assertEquals("All", again.findViewById<TextView>(R.id.report_filter_location_text).text.toString())
        // Picking all three again matches the stored state, so Back finishes at once without
        // asking.
        pick(again, intArrayOf(2, 3, 1))
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    private fun pick(filter: Activity, ids: IntArray) {
        filter.findViewById<View>(R.id.report_filter_button_location).performClick()
        val intent = shadowOf(filter).nextStartedActivityForResult.intent
        // Builds the result a location picker would return: the picked ids as an int array under
        // RETURN_LOCATIONS_KEY.
        shadowOf(filter).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(FilterParameterActivity.RETURN_LOCATIONS_KEY, ids))
    }

    private fun cancel(filter: Activity, button: Int) {
        filter.findViewById<View>(button).performClick()
        // A cancelled picker returns no data.
        shadowOf(filter).receiveResult(shadowOf(filter).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    }

    private fun openParameter(filter: Activity, button: Int, key: Int): FilterParameterActivity {
        filter.findViewById<View>(button).performClick()
        val intent = shadowOf(filter).nextStartedActivityForResult.intent
        // getIntExtra gives 0 when the key is missing, and that fails this check.
        assertEquals(key, intent.getIntExtra(FilterParameterActivity.PARAMETER_KEY, 0))
        return Robolectric.buildActivity(FilterParameterActivity::class.java, intent).setup().get().also { a ->
            TestApp.waitFor { rows(a).isNotEmpty() }
        }
    }

    /** The checkbox rows (header and footer rows left out). */
    private fun rows(a: Activity): List<View> {
        // The location and order-type pickers each use their own recycler id, and whichever this
        // activity has is used.
        val list = a.findViewById<RecyclerView>(R.id.filter_location_recycler) ?: a.findViewById(R.id.filter_order_types_recycler)
        // Only children with the item frame id count as rows, so header and footer views are
        // skipped.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.id == R.id.item_location_frame }
    }

    private fun back(filter: Activity, parameter: Activity) {
        parameter.onBackPressed()
        assertTrue(parameter.isFinishing)
        // Delivers the picker's own result code and data to the filter screen.
        shadowOf(filter).receiveResult(parameter.intent, shadowOf(parameter).resultCode, shadowOf(parameter).resultIntent)
    }
}
