/*
 * Tests the reviews tab of MainActivity: paging, row contents and actions, pull-to-refresh, branch
 * and period filters, marks drawn per review type, and the date header. openTab stores a period in
 * shared preferences before sign-in, selects the tab before Main resumes, and waits for either
 * rows or the empty background. row scrolls to a position and idles so its holder is bound, which
 * is also what requests the next page. day() and the expected header dates are computed in the
 * default zone, alongside a DeviceTime rule given UTC.
 */
package com.beldaren.remonlineowner.ui.rates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beldaren.remonlineowner.DeviceTime
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.enums.DatePreset
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsActivity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogViewModel
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text layout with real line breaks and ellipsis
class RatesFragmentTest {
    @get:Rule
    val time = DeviceTime("UTC")

    private lateinit var main: MainActivity
    /**
     * Getters, so every use queries the current view; count is 0 while the recycler or its adapter
     * is missing, which lets waits poll it before the tab exists.
     */
    private val rv get() = main.findViewById<RecyclerView>(R.id.rate_recycler)
    private val count get() = rv?.adapter?.itemCount ?: 0

    @Before
    fun setUp() {
        TestApp.server
    }

    /**
     * Midnight of the day `ago` days back in the default zone. For example, ago = 1 at 15:00 on
     * the 10th gives 00:00 on the 9th.
     */
    private fun day(ago: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, -ago); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /** Stores the period from..to days ago, signs in and opens Main on the reviews tab. */
    private fun openTab(from: Int, to: Int, range: CalendarDialogActivity.Range = CalendarDialogActivity.Range.NONE) {
        // commit() writes synchronously, so the stored period is in place before Main reads it.
        TestApp.app.getSharedPreferences("rem_prefs", Context.MODE_PRIVATE).edit()
            .putString("pref_payments_date_range", Gson().toJson(DateInfo(day(from), day(to), range))).commit()
        TestApp.app.settingsDataSource.setUserId("1") // a returning owner: a new user's sign-in clears the stored period
        TestApp.signIn("owner@demo.test")
        // The tab is picked before Main resumes, so the report tab (which pages the shared period) never opens.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.botton_nav_menu).selectedItemId = R.id.rates_fragment_nav
        // Finishes the lifecycle that setup() would have run in one go, now with the reviews tab
        // already selected.
        controller.postCreate(null).resume().visible()
        // Waits until rows have arrived or the empty placeholder is shown, whichever the period
        // leads to.
        TestApp.waitFor { count > 0 || main.findViewById<View>(R.id.rates_default_background)?.visibility == View.VISIBLE }
    }

    private fun row(position: Int): View {
        // Scrolling, then idling 100 ms, lets layout bind the holder at that position; binding
        // near the end is what asks for the next page. The !! fails the test if the position was
        // not laid out.
        rv.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun resId(v: ImageView) = shadowOf(v.drawable).createdFromResId
    private fun header() = text(main.window.decorView, R.id.rates_date_text)
    private fun toolbarAction(id: Int) = main.findViewById<Toolbar>(R.id.rates_toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun reviewsTabPagesRowsAndRefresh() {
        openTab(35, 0)
        // The 35-day period yields a first page of 30 reviews.
        assertEquals(30, count)
        val first = row(0)
        assertEquals("A-1002", text(first, R.id.rate_order_number))
        assertEquals("Kyiv Center", text(first, R.id.rate_location_name))
        assertEquals("Oksana Melnyk", text(first, R.id.rate_client_name))
        assertTrue(text(first, R.id.rate_time).matches(Regex("\\d\\d:\\d\\d")))

        first.findViewById<View>(R.id.rate_order_number).performClick()
        // Clicking the order number starts an intent whose data is the order's web address.
        assertEquals("https://brand-a.example/orders/2", TestApp.nextStartedActivity().dataString)
        first.performLongClick()
        // A long press opens a popup with three items; the third dials the client's work number,
        // passed as digits only.
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(3, menu.size())
        assertTrue(menu.getItem(0).title.toString().contains("Call manager ("))
        assertTrue(menu.getItem(2).title.toString().endsWith("Call client (Work)"))
        assertEquals("tel:380442223344", menu.getItem(2).intent.dataString)

        // Review 7 opens yesterday: its day header, and its long text collapsed behind "Show all".
        assertEquals(View.GONE, row(5).findViewById<View>(R.id.rate_date_begin).visibility)
        val long = row(6)
        assertEquals(SimpleDateFormat("dd.MM.yyyy").format(day(1)), text(long, R.id.rate_date_begin))
        val more = long.findViewById<TextView>(R.id.rate_read_complete)
        assertEquals(View.VISIBLE, more.visibility)
        // Each click flips the label between Show all and Hide.
        more.performClick()
        assertEquals("Hide", more.text.toString())
        more.performClick()
        assertEquals("Show all", more.text.toString())

        // Binding row 25 asks for page 2, which brings the total to 36. Binding row 35 would ask
        // for page 3, so the sleep and idle give any such request time to land before count is
        // checked again.
        row(25)
        TestApp.waitFor { count == 36 }
        row(35)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(36, count) // the end: no page 3, no repeats

        // Refresh restarts from page one, so the count falls back to 30 and the newest review is
        // first again.
        main.findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh).let { swipe ->
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        TestApp.waitFor { count == 30 && !main.findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh).isRefreshing }
        assertEquals("A-1002", text(row(0), R.id.rate_order_number))
    }

    @Test
    fun periodAndBranchFilterReloadFromPageOne() {
        openTab(35, 0)
        // Page 2 is loaded first, so the filter must reload from page one instead of appending to
        // it.
        row(25)
        TestApp.waitFor { count == 36 }

        toolbarAction(R.id.action_rate_filter)
        val filterIntent = TestApp.nextStartedActivity()
        assertEquals(FilterReviewsActivity::class.java.name, filterIntent.component!!.className)
        val filter = Robolectric.buildActivity(FilterReviewsActivity::class.java, filterIntent).setup().get()
        filter.findViewById<View>(R.id.rates_filter_button_location).performClick()
        val pick = shadowOf(filter).nextStartedActivityForResult
        assertEquals(FilterParameterActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(1, pick.intent.getIntExtra("parameterKey", 0))
        // The picker returns the chosen branch ids under returnLocationsKey; id 2 is the branch
        // whose rows read Lviv below.
        shadowOf(filter).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("returnLocationsKey", intArrayOf(2)))
        // A picker that returns no result keeps the pick.
        filter.findViewById<View>(R.id.rates_filter_button_location).performClick()
        shadowOf(filter).receiveResult(shadowOf(filter).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        filter.findViewById<View>(R.id.rates_filter_button_done).performClick()

        // The 13 Lviv reviews of the period replace the 36 rows loaded before.
        TestApp.waitFor { count == 13 }
        assertTrue((0 until 13).all { text(row(it), R.id.rate_location_name) == "Lviv" })
        // While a branch filter is set, the toolbar icon switches to the used variant.
        assertEquals(R.drawable.ic_filter_used,
            shadowOf(main.findViewById<Toolbar>(R.id.rates_toolbar).menu.findItem(R.id.action_rate_filter).icon).createdFromResId)

        toolbarAction(R.id.action_rate_date_range)
        val calendarIntent = TestApp.nextStartedActivity()
        assertEquals(CalendarDialogActivity::class.java.name, calendarIntent.component!!.className)
        val calendar = Robolectric.buildActivity(CalendarDialogActivity::class.java, calendarIntent).setup().get()
        // The branch filter stays in force across the period change.
        pickPreset(calendar, R.id.radio_yesterday, DatePreset.YESTERDAY)
        assertEquals("Yesterday", header())
        // Yesterday's one review is in Kyiv: none for Lviv.
        TestApp.waitFor { count == 0 && main.findViewById<View>(R.id.rates_default_background).visibility == View.VISIBLE }
    }

    @Test
    fun pagingStopsAtTheEndWhenTheLastPageIsNearlyFull() {
        openTab(21, 0) // 26 reviews: binding row 25 asks for page 2, which is empty
        // Obtained with the activity as owner and the app's factory, so it is the model whose
        // filter carries the current page.
        val filter = ViewModelProvider(main, TestApp.app.viewModelFactory).get(RatesViewModel::class.java).filterLiveData
        // Binding the row before the last keeps page 1; binding the last row moves the filter to
        // page 2.
        row(24)
        assertEquals(1, filter.value!!.page)
        row(25)
        assertEquals(2, filter.value!!.page)
        TestApp.waitFor { !main.findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh).isRefreshing }
        // The empty page 2 adds nothing: the 26 rows stay, and the list is not swapped for the
        // empty background.
        assertEquals(26, count)
        assertEquals(View.VISIBLE, rv.visibility)
    }

    @Test
    fun marksByType() {
        // A single day, today, with six reviews of mixed types.
        openTab(0, 0, CalendarDialogActivity.Range.DAY)
        assertEquals(6, count) // newest first: reviews 3, 2, 1, 4, 6, 5
        val stars = row(3).findViewById<android.widget.LinearLayout>(R.id.stars_layout)
        assertEquals(View.VISIBLE, stars.visibility)
        // Four yellow stars and one gray one for this review's mark.
        assertEquals(listOf(R.drawable.ic_star_yellow, R.drawable.ic_star_yellow, R.drawable.ic_star_yellow, R.drawable.ic_star_yellow, R.drawable.ic_star_gray),
            (0..4).map { resId(stars.getChildAt(it) as ImageView) })
        assertEquals(View.GONE, row(3).findViewById<View>(R.id.like_layout).visibility)
        assertEquals(R.drawable.rate_like, resId(row(0).findViewById(R.id.image_like)))
        assertEquals(R.drawable.rate_unlike, resId(row(5).findViewById(R.id.image_like)))
        // The score 7 gets a yellow badge, while row 1's badge is green and its stars are hidden.
        val nps = row(4).findViewById<TextView>(R.id.rank_number)
        assertEquals("7", nps.text.toString())
        assertEquals(R.drawable.rounded4_rectangle_filled_yellow, shadowOf(nps.background).createdFromResId)
        assertEquals(R.drawable.rounded4_rectangle_filled_green100, shadowOf(row(1).findViewById<View>(R.id.rank_number).background).createdFromResId)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.stars_layout).visibility)
    }

    /**
     * Checks a preset in the calendar dialog once the stored range it replays on opening has arrived, waits for the
     * preset's range (both are posted from IO threads) to reach its views, and presses Select (the list is not idled after).
     */
    private fun pickPreset(calendar: CalendarDialogActivity, preset: Int, expected: DatePreset) {
        // The calendar dialog's own ViewModel, owned by that activity.
        val range = ViewModelProvider(calendar)[CalendarDialogViewModel::class.java].filterDate
        TestApp.waitFor { range.value != null }
        calendar.findViewById<RadioGroup>(R.id.calendar_radio_group).check(preset)
        TestApp.waitFor { range.value?.preset == expected }
        calendar.findViewById<View>(R.id.calendar_button_select).performClick()
    }

    @Test
    fun dateHeaderShowsThePeriodThenTheFirstReviewsDay() {
        openTab(1, 1, CalendarDialogActivity.Range.DAY)
        // With a one-day period and a single review, the header shows that day's date.
        assertEquals(SimpleDateFormat("dd.MM.yyyy").format(day(1)), header()) // yesterday's one review
        toolbarAction(R.id.action_rate_date_range)
        pickPreset(Robolectric.buildActivity(CalendarDialogActivity::class.java, TestApp.nextStartedActivity()).setup().get(), R.id.radio_today, DatePreset.TODAY)
        // Right after the pick, the header shows the preset's name; once the six reviews load, it
        // shows the first review's day, which is today.
        assertEquals("Today", header())
        TestApp.waitFor { count == 6 }
        assertEquals(SimpleDateFormat("dd.MM.yyyy").format(Date()), header())
    }
}
