/*
 * Robolectric tests of the cash boxes tab in MainActivity, read as the user sees it: each child of
 * the values layout becomes one row of its texts joined with " | ". They cover totals and section
 * rows in the company's number format, pull to refresh, the show-coins setting, the boxes each
 * login's rights reveal, and the cash box filter activity. The filter's choices hide boxes from
 * both the list and the totals, survive a restart and can empty the tab. openTab signs in, starts
 * MainActivity and selects the tab, and loaded waits because the data arrives off the main thread.
 */
package com.beldaren.remonlineowner.ui.cashboxes

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.model.repositories.FilterRepository
import com.beldaren.remonlineowner.model.sources.local.FilterDataSource
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.cashboxes.filter.CashBoxFilterActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CashBoxesFragmentTest {

    @Before
    fun setUp() {
        // Points the app at the stub server and installs the keystore for this test.
        TestApp.server
    }

    private fun openTab(login: String): MainActivity {
        TestApp.signIn(login)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId switches tabs the same way a tap on the item would.
        main.findViewById<BottomNavigationView>(R.id.botton_nav_menu).selectedItemId = R.id.cashbox_fragment_nav
        return main
    }

    /** The tab's rows as the user reads them: each row's texts joined by " | ", separators left out. */
    private fun rows(main: MainActivity): List<String> {
        // Null before the fragment has inflated its values layout, so the tab then counts as
        // having no rows.
        val values = main.findViewById<LinearLayout>(R.id.cashboxes_card_values_layout) ?: return emptyList()
        // A child whose texts are all empty, such as a separator, joins to an empty string and is
        // dropped.
        return (0 until values.childCount).map { texts(values.getChildAt(it)).joinToString(" | ") }.filter { it.isNotEmpty() }
    }

    /**
     * Depth-first in child order. An empty TextView contributes nothing, and views that aren't
     * TextViews or groups are skipped.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun loaded(main: MainActivity): List<String> {
        // Waits only for the first rows to appear. Callers that expect a later change wait on that
        // change themselves.
        TestApp.waitFor { rows(main).isNotEmpty() }
        return rows(main)
    }

    @Test
    fun ownerSeesTotalsAndSectionsInCompanyFormatAndRefreshes() {
        val main = openTab("owner@demo.test")
        val rows = loaded(main)

        // Amounts use a space as the thousands separator and no decimals by default. Cash 77 140
        // plus cashless 117 950 gives 195 090, and the company boxes give 42 000 + 113 200 = 155
        // 200.
        assertEquals(listOf("Cash total ₴ | 77 140", "Cashless total ₴ | 117 950", "Grand total ₴ | 195 090",
            "Company cash boxes", "Cash box | Sum ₴", "Main safe | 42 000", "Bank account | 113 200", "Total | 155 200"), rows.take(8))
        // Branch sections are located by their title rows. The 8 rows above plus 5 and 4 branch
        // rows make 17.
        val kyiv = rows.indexOf("Kyiv Center")
        val lviv = rows.indexOf("Lviv")
        assertEquals(listOf("Kyiv Center", "Cash box | Sum ₴", "Kyiv till | 19 650", "Kyiv card terminal | 4 750", "Total | 24 400"), rows.subList(kyiv, kyiv + 5))
        assertEquals(listOf("Lviv", "Cash box | Sum ₴", "Lviv till | 15 490", "Total | 15 490"), rows.subList(lviv, lviv + 4))
        assertEquals(17, rows.size)

        // Pull to refresh loads again.
        val before = TestApp.app.repository.getCashBoxes().value
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // and called directly, as a swipe would call it.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.cashboxes_swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // !== checks identity: a new value object means the load ran again, and its rows must
        // match the first load.
        TestApp.waitFor { TestApp.app.repository.getCashBoxes().value !== before }
        assertEquals(rows, loaded(main))

        // Coins once show-coins is on (read when the tab opens).
        main.getSharedPreferences("rem_prefs", Context.MODE_PRIVATE).edit().putBoolean(main.getString(R.string.prefs_appearance_show_coins), true).commit()
        // Show-coins is read only when the tab opens. The test therefore leaves for the report
        // tab, waits for the rows to go, and comes back; the total then shows two decimals after a
        // comma.
        val nav = main.findViewById<BottomNavigationView>(R.id.botton_nav_menu)
        nav.selectedItemId = R.id.report_fragment_nav
        TestApp.waitFor { rows(main).isEmpty() }
        nav.selectedItemId = R.id.cashbox_fragment_nav
        assertEquals("Cash total ₴ | 77 140,00", loaded(main)[0])
    }

    @Test
    fun cashBoxesNeedCashflowAndDepositRightsAndBoxViewRights() {
        // Maria may see balance and cash flow of box 2 only (box 5: balance only).
        val maria = openTab("maria@demo.test")
        // This restricted login sees only the bank account, so cash is 0 and both other totals are
        // 113 200.
        assertEquals(listOf("Cash total ₴ | 0", "Cashless total ₴ | 113 200", "Grand total ₴ | 113 200",
            "Company cash boxes", "Cash box | Sum ₴", "Bank account | 113 200", "Total | 113 200"), loaded(maria))
        // With no branch box her filter still lists the company box.
        maria.findViewById<Toolbar>(R.id.cashboxes_toolbar).menu.performIdentifierAction(R.id.action_cashbox_filter, 0)
        // The filter activity is built from the intent that the toolbar action started.
        val filter = Robolectric.buildActivity(CashBoxFilterActivity::class.java, TestApp.nextStartedActivity()).setup().get()
        val boxes = filter.findViewById<LinearLayout>(R.id.filter_cashbox_container)
        assertEquals(View.VISIBLE, boxes.visibility)
        assertEquals(listOf("Company cash boxes", "Bank account"), texts(boxes))

        // The manager lacks the cash-flow and deposit rights: the error snackbar.
        val main = openTab("manager@demo.test")
        // The manager login gets the error text somewhere in the window and no rows in the list.
        TestApp.waitFor { texts(main.window.decorView).contains(main.getString(R.string.label_error)) }
        assertTrue(rows(main).isEmpty())
    }

    @Test
    fun filterHidesUncheckedBoxesFromListAndTotalsAndIsKept() {
        val main = openTab("owner@demo.test")
        loaded(main)
        val toolbar = main.findViewById<Toolbar>(R.id.cashboxes_toolbar)
        toolbar.menu.performIdentifierAction(R.id.action_cashbox_filter, 0)
        val intent = TestApp.nextStartedActivity()
        assertEquals(CashBoxFilterActivity::class.java.name, intent.component!!.className)
        // A var because the filter is rebuilt from the same intent later in the test.
        var filter = Robolectric.buildActivity(CashBoxFilterActivity::class.java, intent).setup().get()
        val boxes = texts(filter.findViewById(R.id.filter_cashbox_container))
        assertTrue(boxes.joinToString().startsWith("Company cash boxes, Main safe, Bank account, "))
        assertTrue(boxes.joinToString().contains("Kyiv Center, Kyiv till, Kyiv card terminal"))
        assertTrue(boxes.joinToString().contains("Lviv, Lviv till"))

        // Uncheck Bank account and Lviv till (a tap on the row), then Done.
        val container = filter.findViewById<LinearLayout>(R.id.filter_cashbox_container)
        (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it is LinearLayout && texts(it)[0] in setOf("Bank account", "Lviv till") }.forEach { it.performClick() }
        // Done finishes the filter. Unchecking Bank account (113 200) and Lviv till (15 490)
        // leaves cash 42 000 + 19 650 = 61 650, cashless 4 750 and a total of 66 400, and the Lviv
        // section disappears.
        filter.findViewById<View>(R.id.filter_cashbox_button_done).performClick()
        assertTrue(filter.isFinishing)
        TestApp.waitFor { rows(main)[0] == "Cash total ₴ | 61 650" }
        assertEquals(listOf("Cash total ₴ | 61 650", "Cashless total ₴ | 4 750", "Grand total ₴ | 66 400",
            "Company cash boxes", "Cash box | Sum ₴", "Main safe | 42 000", "Total | 42 000", "Kyiv Center", "Cash box | Sum ₴",
            "Kyiv till | 19 650", "Kyiv card terminal | 4 750", "Total | 24 400"), rows(main))
        // While a filter is active, the toolbar icon is the filter-used drawable.
        assertEquals(R.drawable.ic_filter_used, shadowOf(toolbar.menu.findItem(R.id.action_cashbox_filter).icon).createdFromResId)

        // Turn all on, then back with the change asks first; Close drops it.
        filter = Robolectric.buildActivity(CashBoxFilterActivity::class.java, intent).setup().get()
        // After select all, the button's label reads turn off all. Back with that unsaved change
        // brings up the close-filter alert, and its positive button closes without saving.
        filter.findViewById<View>(R.id.filter_cashboxes_button_select_all).performClick()
        assertEquals(filter.getString(R.string.button_turn_off_all), filter.findViewById<TextView>(R.id.filter_cashbosex_select_all_text).text)
        filter.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(filter.getString(R.string.label_close_filter_alert_title), texts(dialog.window!!.decorView).first())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { filter.isFinishing }

        // Kept after a restart: a new filter repository reads it back.
        val restarted = FilterRepository(FilterDataSource(TestApp.app))
        // A new repository over a new data source reads back the set saved by the earlier Done,
        // which shows that the discarded select-all was never stored.
        assertEquals(hashSetOf(1, 3, 4), restarted.getCashBoxFilterLiveData().value)
        assertTrue(restarted.getCashBoxFilterActive())

        // Turn all on and off again, Done: nothing left to show.
        filter = Robolectric.buildActivity(CashBoxFilterActivity::class.java, intent).setup().get()
        // Two clicks turn all boxes on and then all off, so Done saves an empty selection and the
        // tab shows its default frame instead of rows.
        repeat(2) { filter.findViewById<View>(R.id.filter_cashboxes_button_select_all).performClick() }
        filter.findViewById<View>(R.id.filter_cashbox_button_done).performClick()
        TestApp.waitFor { main.findViewById<View>(R.id.cashboxes_default_frame).visibility == View.VISIBLE }
    }
}
