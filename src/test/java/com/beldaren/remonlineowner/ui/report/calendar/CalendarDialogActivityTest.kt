/*
 * Tests CalendarDialogActivity both when opened from the report toolbar and when built on its own,
 * plus the start and end helpers for each DatePreset. Tests that go through the report open it
 * with openReport. They trigger the date-range menu action, take the intent Robolectric recorded
 * and build the dialog with it. finishInto then hands the dialog's result back to MainActivity,
 * and the test reads the page ranges from ReportViewModel. Other tests build the dialog alone and
 * read its grids through grid(), which waits until a page has all its cells. Tokyo time is fixed
 * by the DeviceTime rule, and one test changes the company's first weekday by reflection.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beldaren.remonlineowner.DeviceTime
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.enums.DatePreset
import com.beldaren.remonlineowner.extentions.end
import com.beldaren.remonlineowner.extentions.start
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.ui.report.ReportFragmentTest
import com.beldaren.remonlineowner.ui.report.ReportViewModel
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarDialogActivityTest {

    @get:Rule
    val time = DeviceTime("Asia/Tokyo")

    @Before
    fun setUp() {
        TestApp.server
    }

    /**
     * Local midnight of the date as a Date. In Tokyo (UTC+9), 2024-03-31 becomes
     * 2024-03-30T15:00Z.
     */
    private fun day(d: LocalDate): Date = Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant())

    @Test
    fun pastWeekSelectedReloadsSevenDayPagesAndCloseKeepsTheRange() {
        val main = ReportFragmentTest.openReport(coins = false)
        val calendar = openCalendar(main)
        val tabs = calendar.findViewById<TabLayout>(R.id.calendar_tabs_layout)
        // Four tabs in this order, with Days selected and its view visible on open.
        assertEquals(listOf("Days", "Weeks", "Months", "Period"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals(View.VISIBLE, calendar.findViewById<View>(R.id.calendar_dialog_days).visibility)

        // Choosing the past-week preset moves the dialog to the Weeks tab asynchronously, hence
        // the wait.
        calendar.findViewById<View>(R.id.radio_past_week).performClick()
        TestApp.waitFor { tabs.selectedTabPosition == 1 }
        assertEquals(View.VISIBLE, calendar.findViewById<View>(R.id.calendar_dialog_weeks).visibility)
        // Select finishes the dialog with a result, and finishInto delivers that result to the
        // report.
        calendar.findViewById<View>(R.id.calendar_button_select).performClick()
        finishInto(main, calendar)

        // The company's weeks (config WEEK_START) start on Monday, the device's on Sunday.
        val monday = LocalDate.now(ZoneId.systemDefault()).with(DayOfWeek.MONDAY).minusWeeks(1)
        val vm = ViewModelProvider(main)[ReportViewModel::class.java]
        val pager = main.findViewById<ViewPager2>(R.id.report_pager)
        // Waits until the pages have been rebuilt and the current one starts at local midnight of
        // last week's Monday. For example, if today is Wednesday 2024-04-10, that Monday is
        // 2024-04-01.
        TestApp.waitFor { vm.getDates().size > 0 && vm.getDates(pager.currentItem).first == day(monday).time }
        // The end is next Monday's midnight minus 1 ms, so the page spans exactly seven days
        // inclusive.
        assertEquals(day(monday.plusDays(7)).time - 1, vm.getDates(pager.currentItem).second)
        val title = main.findViewById<TextView>(R.id.report_date_text)
        val f = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        // The title shows the first and last day of the week, Monday and Sunday (Monday plus 6),
        // as dd.MM.yyyy.
        TestApp.waitFor { title.text.toString() == f.format(day(monday)) + " - " + f.format(day(monday.plusDays(6))) }

        val again = openCalendar(main)
        // Reopening shows the Weeks tab, so the dialog starts from the range already applied.
        TestApp.waitFor { again.findViewById<TabLayout>(R.id.calendar_tabs_layout).selectedTabPosition == 1 }
        again.findViewById<View>(R.id.radio_past_month).performClick()
        TestApp.waitFor { again.findViewById<TabLayout>(R.id.calendar_tabs_layout).selectedTabPosition == 2 }
        // Close after picking the past month must not apply it: the report page and the dialog's
        // current range still start on that Monday.
        again.findViewById<View>(R.id.calendar_button_close).performClick()
        finishInto(main, again)
        assertEquals(day(monday).time, vm.getDates(pager.currentItem).first)
        assertEquals(day(monday), ViewModelProvider(again)[CalendarDialogViewModel::class.java].currentRange!!.start)
    }

    @Test
    fun monthPagesStepByCalendarMonthAndStopAtThisMonth() {
        val main = ReportFragmentTest.openReport(coins = false)
        val calendar = openCalendar(main)
        calendar.findViewById<View>(R.id.radio_past_month).performClick()
        TestApp.waitFor { calendar.findViewById<TabLayout>(R.id.calendar_tabs_layout).selectedTabPosition == 2 }
        calendar.findViewById<View>(R.id.calendar_button_select).performClick()
        finishInto(main, calendar)

        val first = LocalDate.now(ZoneId.systemDefault()).withDayOfMonth(1)
        val vm = ViewModelProvider(main)[ReportViewModel::class.java]
        // Compares whole seconds only, so the milliseconds of the stored bounds do not affect the
        // match.
        TestApp.waitFor { vm.getDates().isNotEmpty() && vm.getDates().last().first / 1000 == day(first).time / 1000 }
        // Three earlier months and this month, oldest first. For example, if this month starts
        // 2024-04-01, the list is Jan, Feb, Mar, Apr.
        val months = (3 downTo 0).map { first.minusMonths(it.toLong()) }
        // Each page runs from a month's first midnight to one second before the next month's first
        // midnight, stepping by calendar month and ending at this month.
        assertEquals(months.map { day(it).time / 1000 to day(it.plusMonths(1)).time / 1000 - 1 }, vm.getDates().map { it.first / 1000 to it.second / 1000 })
        // Index 2 is last month, the chosen preset; index 3 is this month and is the last page.
        assertEquals(2, main.findViewById<ViewPager2>(R.id.report_pager).currentItem)
        // LLLL is the standalone month name, formatted for last month's first day.
        val title = SimpleDateFormat("LLLL yyyy", Locale.US).format(day(months[2]))
        TestApp.waitFor { main.findViewById<TextView>(R.id.report_date_text).text.toString() == title }
    }

    @Test
    fun presetsStartAndEnd() {
        // Sunday 31 March 2024, afternoon; weeks start on Monday.
        fun cal() = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY; time = day(LocalDate.of(2024, 3, 31)); add(Calendar.MINUTE, 15 * 60 + 20) }
        fun ymd(d: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d)
        // TOMORROW is left out of the expected map.
        val got = DatePreset.values().filter { it != DatePreset.TOMORROW }.associate { p ->
            val start = cal().start(p)
            // The dialog takes a week's end from its start, and every other end from today.
            val end = if (p == DatePreset.THIS_WEEK || p == DatePreset.PAST_WEEK) Calendar.getInstance().apply { time = start }.end(p) else cal().end(p)
            p.name to ymd(start) + " / " + ymd(end)
        }
        // Each preset runs from 00:00 to 23:59 of its last day. The week presets end on Sunday 31
        // March and Sunday 24 March, and February 2024 ends on the 29th because it is a leap year.
        assertEquals(mapOf(
            "TODAY" to "2024-03-31 00:00 / 2024-03-31 23:59",
            "YESTERDAY" to "2024-03-30 00:00 / 2024-03-30 23:59",
            "THIS_WEEK" to "2024-03-25 00:00 / 2024-03-31 23:59",
            "PAST_WEEK" to "2024-03-18 00:00 / 2024-03-24 23:59",
            "THIS_MONTH" to "2024-03-01 00:00 / 2024-03-31 23:59",
            "PAST_MONTH" to "2024-02-01 00:00 / 2024-02-29 23:59"
        ), got)
    }

    @Test
    fun customPeriodTakesTwoTapsAndRefusesFutureDays() {
        TestApp.signIn("owner@demo.test")
        val calendar = Robolectric.buildActivity(CalendarDialogActivity::class.java).setup().get()
        val tabs = calendar.findViewById<TabLayout>(R.id.calendar_tabs_layout)
        // Tab 3 is Period.
        tabs.getTabAt(3)!!.select()
        val period = calendar.findViewById<CalendarPeriodView>(R.id.calendar_dialog_period)
        val pager = period.findViewById<ViewPager2>(R.id.calendar_period_pager)
        lateinit var grid: GridView
        TestApp.waitFor {
            grid = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView?.findViewById(R.id.calendar_grid_period) ?: return@waitFor false
            // The grid counts as ready once all 42 cells (6 rows of 7) exist.
            grid.childCount == 42
        }
        val today = LocalDate.now(ZoneId.systemDefault())
        // Finds the cell whose date falls in the same second as local midnight of d, and returns
        // the view of that cell.
        fun cell(d: LocalDate) = (0 until 42).first { (grid.adapter.getItem(it) as Date).time / 1000 == day(d).time / 1000 }.let { grid.getChildAt(it) }

        grid.getChildAt(41).performClick() // a day after this month: in the future
        // A refused tap leaves no range selected.
        assertNull(period.getDateInfo())
        cell(today).performClick()
        // One tap gives only one end, so there is still no range.
        assertNull(period.getDateInfo())
        cell(today.withDayOfMonth(1)).performClick()
        TestApp.waitFor { true }
        // The earlier date becomes the start even though it was tapped second, and a custom period
        // carries Range.NONE.
        assertEquals(DateInfo(day(today.withDayOfMonth(1)), day(today), CalendarDialogActivity.Range.NONE), period.getDateInfo())
    }

    @Test
    fun saturdayWeeksStartEveryDayGridAndWeekRowOnSaturday() {
        TestApp.signIn("owner@demo.test")
        // Set before the dialog is built, so the dialog reads Saturday when it creates its grids.
        weekStart("Saturday")
        val calendar = Robolectric.buildActivity(CalendarDialogActivity::class.java).setup().get()
        val firstLabel = (calendar.findViewById<LinearLayout>(R.id.calendar_days_weekdays).getChildAt(0) as TextView).text.toString()
        assertEquals("Sat", firstLabel)
        // Page 0 is last month (built stepping left), page 1 this month (stepping right).
        val days = calendar.findViewById<ViewPager2>(R.id.calendar_days_pager).apply { offscreenPageLimit = 1 }
        for (p in 0..1) {
            // The first cell of each month grid must fall on the same weekday as the first header
            // label.
            assertEquals(firstLabel, SimpleDateFormat("EEE", Locale.US).format(grid(days, p, R.id.calendar_grid_days).adapter.getItem(0)))
        }
        calendar.findViewById<TabLayout>(R.id.calendar_tabs_layout).getTabAt(1)!!.select()
        val weeks = calendar.findViewById<ViewPager2>(R.id.calendar_weeks_pager).apply { offscreenPageLimit = 1 }
        for (p in 0..1) {
            val g = grid(weeks, p, R.id.calendar_weeks_grid)
            // Week grid items are pairs whose first value is the week's start. All six rows must
            // start on a Saturday.
            assertEquals(List(6) { "Sat" }, (0 until 6).map { SimpleDateFormat("EEE", Locale.US).format((g.adapter.getItem(it) as Pair<*, *>).first) })
        }
    }

    @Test
    fun pagingBackKeepsTheSelectedWeekAndResetReturnsWithNoLaterPage() {
        TestApp.signIn("owner@demo.test")
        val calendar = Robolectric.buildActivity(CalendarDialogActivity::class.java).setup().get()
        // Taken before any paging, so each page's first cell can be checked against it.
        val now = Date()
        // Runs the main looper through one second of virtual time.
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fun back(pager: ViewPager2, times: Int) = repeat(times) {
            // Each repeat jumps to page 0 and settles before the next jump.
            pager.setCurrentItem(0, false)
            settle()
        }
        /** Each page's first cell: no page may be offered for a period not yet begun. */
        fun firstCells(pager: ViewPager2, gridId: Int) =
            (0 until pager.adapter!!.itemCount).map { grid(pager, it, gridId).adapter.getItem(0).let { c -> (c as? Pair<*, *>)?.first ?: c } as Date }
        // Selects the tab and settles before widening the page limit, then settles again so the
        // neighbouring pages are laid out.
        fun tab(i: Int, pagerId: Int) = calendar.findViewById<ViewPager2>(pagerId).also {
            calendar.findViewById<TabLayout>(R.id.calendar_tabs_layout).getTabAt(i)!!.select()
            settle()
            it.offscreenPageLimit = 1
            settle()
        }

        // Weeks: today's week is drawn selected; a year back the same week number must not take it over.
        val weeksView = calendar.findViewById<WeeksView>(R.id.calendar_dialog_weeks)
        val weeks = tab(1, R.id.calendar_weeks_pager)
        val weeksHeader = calendar.findViewById<TextView>(R.id.calendar_weeks_header)
        val thisMonth = weeksHeader.text.toString()
        // The week shown selected on open, captured before paging back.
        val selected = weeksView.getDateInfo()!!
        back(weeks, 12)
        assertEquals(selected, weeksView.getDateInfo())
        weeksView.reset()
        settle()
        // After reset the header shows the month it showed on open.
        assertEquals(thisMonth, weeksHeader.text.toString())
        // The first cell of every page lies before now, so no page covers a period that has not
        // started.
        assertTrue(firstCells(weeks, R.id.calendar_weeks_grid).all { it.before(now) })

        val months = tab(2, R.id.calendar_months_pager)
        val yearHeader = calendar.findViewById<TextView>(R.id.calendar_months_header)
        val thisYear = yearHeader.text.toString()
        back(months, 1)
        calendar.findViewById<MonthsView>(R.id.calendar_dialog_months).reset()
        settle()
        assertEquals(thisYear, yearHeader.text.toString())
        assertTrue(firstCells(months, R.id.calendar_grid_months).all { it.before(now) })
    }

    /** The company's first weekday, as its config would give it. */
    private fun weekStart(day: String) {
        // Needs a loaded config, so the test signs in first. The !! throws if no config is loaded.
        val company = TestApp.app.repository.getConfig()!!.company
        // Writes the private weekStart field of that same company object by reflection.
        Config.Company::class.java.getDeclaredField("weekStart").apply { isAccessible = true }.set(company, day)
    }

    /** The grid of [pager]'s page [page], once laid out with all its cells. */
    private fun grid(pager: ViewPager2, page: Int, gridId: Int): GridView {
        lateinit var grid: GridView
        TestApp.waitFor {
            grid = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)?.itemView?.findViewById(gridId) ?: return@waitFor false
            // A page counts as laid out once its grid has one child for every adapter item.
            grid.childCount == grid.adapter.count
        }
        return grid
    }

    private fun openCalendar(main: Activity): CalendarDialogActivity {
        // Fires the toolbar's date-range action as if it were tapped.
        main.findViewById<Toolbar>(R.id.report_toolbar).menu.performIdentifierAction(R.id.action_date_range, 0)
        // Robolectric records the activity start instead of launching it, so the intent is taken
        // from the shadow.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CalendarDialogActivity::class.java.name, intent.component!!.className)
        // Built from the recorded intent so that the dialog receives the report's extras.
        return Robolectric.buildActivity(CalendarDialogActivity::class.java, intent).setup().get().also { TestApp.waitFor { true } }
    }

    private fun finishInto(main: Activity, calendar: Activity) {
        // The dialog must have finished itself before its result is passed on.
        assertEquals(true, calendar.isFinishing)
        // Passes the dialog's own result code and data to the report's result handling, as a real
        // return would.
        shadowOf(main).receiveResult(calendar.intent, shadowOf(calendar).resultCode, shadowOf(calendar).resultIntent)
        TestApp.waitFor { true }
    }
}
