/*
 * Drives the report screen of MainActivity under Robolectric against the stub API and checks what
 * it shows: the date title, the six summary badges, the card tables, day paging, pull-to-refresh
 * and the red snackbar when the server cannot be reached. Every test opens the screen through
 * openReport. openReport signs in and stores the show-coins preference before the activity is
 * built, then waits until the first badge has text. The companion helpers read the views of the
 * pager's current page, and the calendar and filter tests reuse them. The DeviceTime rule fixes
 * the device time zone for every test.
 */
package com.beldaren.remonlineowner.ui.report

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.beldaren.remonlineowner.DeviceTime
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import com.google.android.material.snackbar.Snackbar
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.api.ApiServer

@RunWith(RobolectricTestRunner::class)
class ReportFragmentTest {

    // West of UTC and without DST: the default "today" must still be the local day.
    @get:Rule
    val time = DeviceTime("America/Bogota")

    @Before
    fun setUp() {
        // Reads the shared stub server and throws the value away, so only the side effect of that
        // access matters before each test.
        TestApp.server
    }

    @Test
    fun todayShowsTheServersSumsInTheCompanysFormat() {
        val main = openReport(coins = false)

        assertEquals("Today", main.findViewById<TextView>(R.id.report_date_text).text.toString())
        val vm = ViewModelProvider(main)[ReportViewModel::class.java]
        // Local midnight of today in milliseconds; in Bogota (UTC-5) this is 05:00 UTC of the same
        // date.
        val today = LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // 86_399_999 is one day in milliseconds minus one, so the current page must cover the
        // whole local day, from 00:00:00.000 to 23:59:59.999 inclusive.
        assertEquals(today to today + 86_399_999, vm.getDates(main.findViewById<ViewPager2>(R.id.report_pager).currentItem))
        // Badges in the order badges() reads them: created, jobs, closed, payback, cash total,
        // profit. Without coins the amounts have a space as group separator and no decimals.
        assertEquals(listOf("4 orders", "3 700 ₴", "3 orders", "-900 ₴", "5 500 ₴", "3 629 ₴"), badges(main))
        // texts() walks the card layout depth-first, so every title, column header, row and total
        // cell appears in layout order, joined with ", ".
        assertEquals(
            "Accepted orders, Location, Count, Amount ₴, Kyiv Center, 2, 1 900, Lviv, 2, 2 500, Total, 4, 4 400, " +
                "Completed work, Executor, Count, Amount ₴, Ivan Petrenko, 2, 3 300, Maria Lysenko, 1, 400, Total, 3, 3 700, " +
                "Location, Count, Amount ₴, Kyiv Center, 3, 3 700, Total, 3, 3 700, " +
                "Closed orders, Location, Count, Amount ₴, Kyiv Center, 3, 3 700, Total, 3, 3 700, " +
                "Sold goods, Location, Count, Amount ₴, Kyiv Center, 4, 1 200, Lviv, 3, 699, Total, 7, 1 899, " +
                "Cash flow, Income, Amount ₴, Orders, 3 700, Shop, 1 800, Cash box, Amount ₴, Kyiv till, 4 050, " +
                "Kyiv card terminal, 850, Lviv till, 600, Cash flow by location, Amount ₴, Kyiv Center, 4 900, Lviv, 600, Total, +5 500, " +
                "Outcome, Amount ₴, Orders, -600, Shop, -300, Cash box, Amount ₴, Kyiv till, -600, Kyiv card terminal, 0, Lviv till, -300, " +
                "Cash flow by location, Amount ₴, Kyiv Center, -600, Lviv, -300, Total, -900, " +
                "Profit, By orders, 2 350, By goods, 1 279, Profit by location, Amount ₴, Kyiv Center, 3 130, Lviv, 499",
            texts(page(main).findViewById(R.id.report_card_values_layout)).joinToString()
        )

        // A range other than the shown one is written to the filter.
        val yesterday = Date(today - 86_400_000)
        // Sets a day range that differs from today's page and checks that the filter's date info
        // returns an equal value.
        vm.setDateInfo(DateInfo(yesterday, yesterday, CalendarDialogActivity.Range.DAY))
        assertEquals(DateInfo(yesterday, yesterday, CalendarDialogActivity.Range.DAY), vm.getFilterDateInfo())
    }

    @Test
    fun showCoinsGivesTruncatedCents() {
        val main = openReport(coins = true)

        // The profit shows 3 629,99 here and 3 629 without coins, so the whole part is cut off
        // rather than rounded up to 3 630.
        assertEquals(listOf("4 orders", "3 700,00 ₴", "3 orders", "-900,00 ₴", "5 500,00 ₴", "3 629,99 ₴"), badges(main))
    }

    @Test
    fun swipeShowsYesterdayWithoutFuturePagesAndPullRefreshReloads() {
        val main = openReport(coins = false)
        val pager = main.findViewById<ViewPager2>(R.id.report_pager)
        // Today is the last page, so no page exists for a future day.
        assertEquals(pager.adapter!!.itemCount - 1, pager.currentItem)

        // Jumps without animation. The title and the data both change asynchronously, so the next
        // line waits for both.
        pager.setCurrentItem(pager.currentItem - 1, false)
        TestApp.waitFor { main.findViewById<TextView>(R.id.report_date_text).text.toString() == "Yesterday" && badges(main)[0] == "2 orders" }
        assertEquals(listOf("2 orders", "2 950 ₴", "2 orders", "0 ₴", "4 150 ₴", "2 310 ₴"), badges(main))

        val created = page(main).findViewById<TextView>(R.id.report_badge_created_value)
        // Clears the badge so that the wait below can only pass once the refresh has written it
        // again.
        created.text = ""
        val refresh = page(main).findViewById<SwipeRefreshLayout>(R.id.report_swipe_refresh_layout)
        // Reads SwipeRefreshLayout's private mListener by reflection and calls it directly, which
        // starts the same reload a pull gesture would, without simulating touches.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(refresh.isRefreshing)
        TestApp.waitFor { !refresh.isRefreshing && created.text.toString() == "2 orders" }
    }

    @Test
    fun failureShowsRedSnackbar() {
        // A second, separate stub server; the api.url property points the app at it until the
        // finally block.
        val down = ApiServer.start()
        System.setProperty("api.url", down.url())
        try {
            val tokens = down.issueTokens("owner@demo.test")
            TestApp.app.settingsDataSource.setTokensPair(tokens[0], tokens[1])
            // The token update has to succeed while this server is still running, so the app
            // counts as signed in. Only the report load after stop() then fails to connect.
            check(runBlocking { TestApp.app.repository.updateToken() })
            down.stop()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            var snack: View? = null
            // Searches the whole window tree again on each pass until a SnackbarLayout appears.
            TestApp.waitFor { snack = find(main.window.decorView) { it is Snackbar.SnackbarLayout }; snack != null }
            val text = snack!!.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals(main.getString(R.string.label_no_conntection_server), text.text.toString())
            // backgroundTint is a private field declared on the layout's superclass, so it is read
            // by reflection to compare its default color with red100_mobile.
            val tint = snack!!.javaClass.superclass.getDeclaredField("backgroundTint").apply { isAccessible = true }
            assertEquals(main.getColor(R.color.red100_mobile), (tint.get(snack) as ColorStateList).defaultColor)
        } finally {
            // Points api.url back at the shared server so that later tests do not talk to the
            // stopped one.
            System.setProperty("api.url", TestApp.server.url())
        }
    }

    companion object {
        fun openReport(coins: Boolean): MainActivity {
            TestApp.signIn("owner@demo.test")
            val app = TestApp.app
            // commit() writes synchronously, so the activity built next already reads the chosen
            // coins setting.
            app.getSharedPreferences(app.getString(R.string.prefs_name), 0).edit()
                .putBoolean(app.getString(R.string.prefs_appearance_show_coins), coins).commit()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // page() throws until the current page's view holder exists, so runCatching turns that
            // into false and the wait goes on.
            TestApp.waitFor { runCatching { badges(main)[0].isNotEmpty() }.getOrDefault(false) }
            return main
        }

        /** The view of the pager's current page. */
        fun page(main: MainActivity): View {
            val pager = main.findViewById<ViewPager2>(R.id.report_pager)
            // ViewPager2's first child is its internal RecyclerView. The !! throws when the
            // current position has no view holder yet.
            return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        }

        fun badges(main: MainActivity): List<String> = listOf(
            R.id.report_badge_created_value, R.id.report_badge_jobs_for_value, R.id.report_badge_closed_value,
            R.id.report_badge_payback_value, R.id.report_badge_cash_total_value, R.id.report_badge_profit_value
        ).map { page(main).findViewById<TextView>(it).text.toString() }

        /**
         * Collects text depth-first. Views that are neither TextView nor ViewGroup add nothing,
         * and a group with no children gives an empty list.
         */
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * Pre-order search that returns the first view matching, checking the view itself before
         * its children, or null if none matches.
         */
        fun find(v: View, match: (View) -> Boolean): View? =
            if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }
    }
}
