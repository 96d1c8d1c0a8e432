/*
 * Shows a month picker that goes one year at a time: a year header, left and right buttons, and a
 * ViewPager2 whose pages are GridViews holding the twelve months of one year. MonthsView owns one
 * Calendar and the year counter initialYear. moveLeft and moveRight each step that counter and
 * return a year's first-of-month dates, and every rebuild calls them in a fixed sequence so that
 * the middle page ends on initialYear. After each swipe or button jump, the pager is refilled with
 * the years around the new middle and set back to page 1, so the edge pages only serve as landing
 * spots. Tapping a past or current month stores it through MonthKeeper and sends its whole-month
 * DateInfo to UpdateCustomData.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.getLocale

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

/**
 * Implements both DateSource and MonthKeeper itself, so grid cells and outside callers read and
 * write the same selectedMonth.
 */
class MonthsView(
        context: Context, attr: AttributeSet
) : LinearLayout(context, attr), DateSource, MonthKeeper {

    companion object {
        /**
         * Months per year page; moveLeft and moveRight build lists of exactly this many dates.
         */
        val MONTHS_IN_GRID = 12
    }

    /**
     * Receives the range of a month chosen with isSetCustom true; while null, the range is
     * computed but not delivered.
     */
    private var updateCustomData: UpdateCustomData? = null
    /**
     * Month picked by a tap or by setSelectedDate; GridAdapter highlights today's month instead
     * when this is null.
     */
    private var selectedMonth: Date? = null
    private val layoutInflater: LayoutInflater =
            context
                    .getSystemService(
                            Context
                                    .LAYOUT_INFLATER_SERVICE
                    ) as LayoutInflater
    private val buttonLeft: ImageView
    private val buttonRight: ImageView
    private val headerYear: TextView
    private val monthsPager: ViewPager2
    /**
     * Shared cursor: moveLeft and moveRight walk it through a year, the headers read it, and
     * GridAdapter overwrites its time while binding cells, so every user sets YEAR and MONTH
     * before reading it.
     */
    private val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.UK)
    /**
     * Year of the middle page once a build sequence has finished; each moveLeft or moveRight
     * shifts it by one before building.
     */
    private var initialYear = calendar.get(Calendar.YEAR)
    /**
     * Years paged back from the current year: plus one for each landing on page 0, minus one for
     * each landing on page 2; resetViaMove walks this many years forward.
     */
    private var startOffset = 0
    /**
     * First of the month at creation time, which reset returns to.
     */
    private var currentMonth: Date = Date()
    private val sdf = SimpleDateFormat("yyyy")
    private val swipeCallback = SwipeListener()


    init {
        layoutInflater.inflate(
                R.layout.calendar_months, this
        )

        buttonLeft = findViewById(R.id.calendar_months_button_left)
        buttonRight = findViewById(R.id.calendar_months_button_right)
        headerYear = findViewById(R.id.calendar_months_header)
        monthsPager = findViewById(R.id.calendar_months_pager)

        val directionListener = DirectionListener()
        buttonLeft.setOnClickListener(directionListener)
        buttonRight.setOnClickListener(directionListener)

        fillUI()
    }

    private fun fillUI() {
        // The header is read before the calendar is moved, so it shows the current year.
        headerYear.text = sdf.format(calendar.time)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // Only the day is reset here, so currentMonth keeps the current time of day;
        // onDateSelected zeroes it later.
        currentMonth = calendar.time
        calendar.set(Calendar.MONTH, 0)

        // The order matters: moveLeft steps to Y-1, the two moveRight calls step to Y and Y+1, and
        // the following moveLeft brings initialYear back to Y, the current year.
        val calendars = arrayListOf(
                moveLeft(), moveRight(), moveRight()
        )
        moveLeft()


        val leftCalendar = calendars[0]
        val middleCalendar = calendars[1]
        val rightCalendar = calendars[2]

        // The right list is passed in, but MonthsAdapter pages only the left and middle lists, so
        // the view starts with two pages and the current year as the last one.
        val adapter = MonthsAdapter(leftCalendar, middleCalendar, rightCalendar, context,
                calendar, monthsPager, this)
        monthsPager.adapter = adapter
        // The swipe callback is registered only afterwards, so this first selection does not
        // trigger a rebuild.
        monthsPager.setCurrentItem(1, false)

        // The grey caret marks that no later year can be shown yet.
        buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
        monthsPager.registerOnPageChangeCallback(swipeCallback)
    }

    /**
     * Goes back to the month of creation. If the user paged back, the pager is first rebuilt
     * around the current year; otherwise only the selection is applied again and reported.
     */
    fun reset() {
        if (startOffset > 0) {
            resetViaMove()
        } else {
            onDateSelected(currentMonth, true)
        }

    }

    private fun resetViaMove() {
        // Detached so that the jump back to page 1 in setData does not run SwipeListener while the
        // years are rebuilt.
        monthsPager.unregisterOnPageChangeCallback(swipeCallback)
        monthsPager.post {
            // Undoes the backward paging: each moveRight moves initialYear forward by one year,
            // ending on the current year.
            for (i in 0..startOffset - 1) {
                moveRight()
            }
            startOffset = 0
            // Same sequence as in fillUI, giving the lists for Y-1, Y and Y+1 with initialYear
            // left on Y.
            val calendars = arrayListOf(
                    moveLeft(), moveRight(), moveRight()
            )
            moveLeft()
            // As after a swipe, the next year gets a page only once its January has passed.
            if (calendars[2][0].time >= Date().time) calendars.removeAt(2)

            (monthsPager.adapter as MonthsAdapter).setData(calendars)

            // The last moveLeft left the calendar on January of initialYear, so this formats the
            // current year.
            headerYear.text = sdf.format(calendar.time).capitalize()
            monthsPager.registerOnPageChangeCallback(swipeCallback)
        }
        // Runs at once, before the posted rebuild, so the selection and its range are updated
        // without waiting for the pager.
        onDateSelected(currentMonth, true)
    }

    /**
     * Moves initialYear one year forward and returns the first day of each month of that year,
     * starting with January. The loop leaves the calendar on January of the following year, so the
     * year is set back to initialYear. The first entry keeps whatever day of month the calendar
     * held; every later entry is day 1.
     */
    private fun moveRight(): ArrayList<Date> {
        calendar.set(Calendar.YEAR, ++initialYear)
        calendar.set(Calendar.MONTH, 0)
        return ArrayList<Date>(
                MONTHS_IN_GRID
        ).also { dates ->
            for (i in 1..MONTHS_IN_GRID) {
                dates.add(calendar.time)
                calendar.add(Calendar.MONTH, 1)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
            }
            calendar.set(Calendar.YEAR, initialYear)
        }
    }

    /**
     * Mirror of moveRight. It decrements initialYear first, so calling it right after moveRight
     * undoes that step and builds the same year again.
     */
    private fun moveLeft(): ArrayList<Date> {

        calendar.set(Calendar.YEAR, --initialYear)
        calendar.set(Calendar.MONTH, 0)
        return ArrayList<Date>(
                MONTHS_IN_GRID
        ).also { dates ->
            for (i in 1..MONTHS_IN_GRID) {
                dates.add(calendar.time)
                calendar.add(Calendar.MONTH, 1)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
            }
            calendar.set(Calendar.YEAR, initialYear)
        }
    }

    /**
     * Turns the selected month into a whole-month range, from the 1st at 00:00:00 to the last day
     * at 00:00:00. getActualMaximum supplies the month length, so a February in a leap year ends
     * on the 29th. Returns null when no month is selected.
     */
    override fun getDateInfo(): DateInfo? {

        return getDate()?.let { startTime ->
            val calendar = Calendar.getInstance()
            calendar.time = startTime
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            val fromDate = calendar.time
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            Timber.d("Actual max: ${calendar.getMaximum(Calendar.DAY_OF_MONTH)}")
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            val toDate = calendar.time
            DateInfo(fromDate, toDate, CalendarDialogActivity.Range.MONTH)
        }
    }

    /**
     * Draws one year's twelve dates as month-name cells. It keeps its own list instead of
     * ArrayAdapter's storage, so getItem and getCount read data. setData swaps the list without
     * notifying and relies on the caller's rebind.
     */
    class GridAdapter(
            context: Context, private val viewRes: Int,
            private val calendar: Calendar, private val monthKeeper: MonthKeeper
    ) :
            ArrayAdapter<Date>(context, viewRes) {
        private var data: ArrayList<Date> = ArrayList()
        /**
         * LLLL gives the stand-alone full month name in the locale returned by getLocale.
         */
        private val sdf = SimpleDateFormat("LLLL", context.getLocale())

        fun setData(data: ArrayList<Date>) {
            this.data = data
        }

        override fun getItem(position: Int) = data[position]

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cell: TextView
            // A recycled cell is reused as it is; otherwise a new TextView is inflated from
            // viewRes.
            if (convertView == null) {
                val inflater =
                        context.getSystemService(
                                Context
                                        .LAYOUT_INFLATER_SERVICE
                        ) as LayoutInflater
                cell = inflater.inflate(viewRes, parent, false) as TextView

            } else {
                cell = convertView as TextView
            }
            // Cleared first, because a recycled cell may still carry a highlight from another
            // month.
            cell.background = null
            // Selects only months up to the current one, in the default zone as the cell colouring.
            cell.setOnClickListener {
                val localCalendar = Calendar.getInstance(TimeZone.getDefault())
                Timber.d("Year1: ${getItem(position).year} Year2: ${localCalendar.get(Calendar.YEAR)}")

                // Date.year counts from 1900, hence the +1900. A month of the current year can be
                // selected up to and including the current month; any month of an earlier year can
                // always be selected. Taps on future months do nothing.
                if (getItem(position).year + 1900 == localCalendar.get(Calendar.YEAR) && getItem(
                                position
                        ).month <= localCalendar.get(
                                Calendar.MONTH
                        )
                )
                    monthKeeper.onDateSelected(getItem(position), true)

                if (getItem(position).year + 1900 < localCalendar.get(Calendar.YEAR))
                    monthKeeper.onDateSelected(getItem(position), true)
            }
            // Overwrites the time of the calendar shared with MonthsView with this cell's date.
            calendar.time = getItem(position)
            cell.text = sdf.format(calendar.time)

            // Cells after now are greyed out; entries fall on the 1st, so the current month stays
            // black.
            if (calendar.time.after(Date())) {
                cell.setTextColor(Color.GRAY)
            } else {
                cell.setTextColor(context.getColor(R.color.black))
            }
            // Without a selection, today's month gets the blue highlight.
            val selectedMonth = monthKeeper.getDate() ?: Date()

            val currentMonthCalendar = Calendar.getInstance()
            currentMonthCalendar.time = selectedMonth
            val currentCalendarCell = Calendar.getInstance()
            currentCalendarCell.time = getItem(position)

            // Only month and year are compared, so the time of day in either date does not matter.
            if (currentCalendarCell[Calendar.MONTH] == currentMonthCalendar[Calendar.MONTH]
                    && currentCalendarCell[Calendar.YEAR] == currentMonthCalendar[Calendar.YEAR]
            ) {
                cell.background = context.resources?.getDrawable(
                        R.drawable.rounded_very_rectangle_filled_blue,
                        null
                )
                cell.setTextColor(Color.WHITE)
                // Passes false so that binding stores the highlighted date without calling
                // notifyDataSetChanged, which would start another bind.
                monthKeeper.onDateSelected(getItem(position), false)
            }

            val clearCalendar = Calendar.getInstance(TimeZone.getDefault())
            clearCalendar.set(Calendar.HOUR_OF_DAY, 0)
            clearCalendar.set(Calendar.MINUTE, 0)
            clearCalendar.set(Calendar.SECOND, 0)
            // The current month gets the grey mark only while its text is still black, meaning it
            // is neither in the future nor the selected cell, which was turned white above.
            if (cell.currentTextColor == context.getColor(R.color.black)
                    && clearCalendar.time.month == getItem(position).month && clearCalendar.time.year == getItem(
                            position
                    ).year
            ) {
                Timber.d("Setting today")

                cell.background = context.resources?.getDrawable(
                        R.drawable.rounded_very_rectangle_filled_gray,
                        null
                )
                cell.setTextColor(Color.WHITE)
            }
            return cell
        }

        override fun getCount() = data.size
    }

    /**
     * Backs the ViewPager2 with one year list per page, held in monthsQueue; rightCalendar is
     * stored but not queued at construction.
     */
    class MonthsAdapter(
            private val leftCalendar: ArrayList<Date>,
            private val middleCalendar: ArrayList<Date>,
            private val rightCalendar: ArrayList<Date>,
            private val context: Context,
            private val calendar: Calendar,
            private val recycler: ViewPager2,
            private val monthKeeper: MonthKeeper
    ) :
            RecyclerView.Adapter<MonthsAdapter.MonthsHolder>() {
        private val monthsQueue = ArrayList<ArrayList<Date>>()

        class MonthsHolder(monthsView: View) :
                RecyclerView.ViewHolder(
                        monthsView
                ) {
            val gridView: GridView

            init {
                gridView = monthsView.findViewById(R.id.calendar_grid_months)
            }
        }

        /**
         * Replaces all pages and lets DiffUtil send only the inserts, removals and moves between
         * the old and new years. It then goes back to page 1, and SwipeListener reads that
         * selection to grey the right caret.
         */
        fun setData(dates: ArrayList<ArrayList<Date>>) {

            dates.forEach {
            }
            val diff = DiffUtil.calculateDiff(MonthDiffUtil(monthsQueue, dates))

            monthsQueue.clear()
            monthsQueue.addAll(dates)


            diff.dispatchUpdatesTo(this)

            // Posted so that the move runs after the pager has applied the update.
            recycler.post { recycler.setCurrentItem(1) }

        }

        init {
            monthsQueue.add(leftCalendar)
            monthsQueue.add(middleCalendar)
            monthsQueue.forEach {
            }
        }

        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ) = MonthsHolder(
                LayoutInflater.from(
                        parent.context
                ).inflate(R.layout.grid_layout_months, parent, false)
        )

        override fun onBindViewHolder(holder: MonthsHolder, position: Int) {
            // A new GridAdapter is built on every bind but installed only when the grid has none;
            // a recycled grid keeps its adapter and just receives the new year.
            val adapter = GridAdapter(
                    context, R.layout.cell_layout_months, calendar, monthKeeper
            )
            adapter.setData(monthsQueue[position])
            if (holder.gridView.adapter != null) {
                (holder.gridView.adapter as GridAdapter).setData(monthsQueue[position])
            } else {
                holder.gridView.adapter = adapter
            }
            holder.gridView.requestFocus()
        }

        /**
         * Two or three pages, depending on whether a later year may be shown.
         */
        override fun getItemCount(): Int {
            return monthsQueue.size
        }
    }

    /**
     * Identifies each page by the timestamp of its first entry, the January of its year. A year
     * therefore keeps its page across rebuilds, and a shifted set of years becomes moves plus an
     * insert or a removal.
     */
    class MonthDiffUtil(
            private val oldList: ArrayList<ArrayList<Date>>,
            private val newList: ArrayList<ArrayList<Date>>
    ) :
            DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition][0].time == newList[newItemPosition][0].time
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition][0].time == newList[newItemPosition][0].time
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return listOf(PayloadKey.VALUE)
        }

        enum class PayloadKey {
            VALUE
        }
    }

    /**
     * Jumps to an edge page without animation, which fires SwipeListener just as a swipe would.
     * ViewPager2 clamps an index past the last page, so the right button has no effect while only
     * two pages exist.
     */
    private inner class DirectionListener : OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.calendar_months_button_left -> {
                    monthsPager.setCurrentItem(0, false)
                }
                R.id.calendar_months_button_right -> {
                    monthsPager.setCurrentItem(2, false)
                }
            }
        }

    }

    /**
     * Keeps the shown year on page 1. Landing on an edge page rebuilds the pages around that year,
     * and setData moves back to the middle, which calls this again with position 1.
     */
    inner class SwipeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            if (position == 0) {
                startOffset++
                monthsPager.post {
                    // initialYear is still the year just left; this moveLeft makes the earlier
                    // year the middle. From middle Y the pages become Y-2, Y-1 and Y, with
                    // initialYear on Y-1.
                    moveLeft()
                    val calendars = arrayListOf(
                            moveLeft(),
                            moveRight(),
                            moveRight()
                    )
                    moveLeft()

                    (monthsPager.adapter as MonthsAdapter).setData(calendars)
                    headerYear.text = sdf.format(calendar.time)

                    // A later year now exists, so the caret is shown as active.
                    buttonRight.setImageResource(R.drawable.ic_caret_right)
                }
            }

            if (position == 2) {
                startOffset--
                monthsPager.post {

                    // moveRight steps initialYear to the next year, and the pages are rebuilt only
                    // if that year's January has passed. Its right neighbour is added under the
                    // same rule, so moving from Y-2 to Y-1 gives pages Y-2, Y-1 and Y, while
                    // moving from Y-1 to Y gives only Y-1 and Y.
                    if (moveRight()[0].time < Date().time) {

                        val calendars = arrayListOf(
                                moveLeft(),
                                moveRight())
                        val rightCalendar = moveRight()
                        if (rightCalendar[0].time < Date().time)
                            calendars.add(rightCalendar)
                        moveLeft()

                        (monthsPager.adapter as MonthsAdapter).setData(calendars)
                        headerYear.text = sdf.format(calendar.time)

                    }


                }
            }
            if (position == 1) {
                // Two pages means the middle is the latest year that may be shown.
                if ((monthsPager.adapter?.itemCount ?: 0) == 2) {
                    buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
                }
            }


        }
    }

    /**
     * Stores the date as given, without zeroing its time or reporting a range, then rebinds the
     * pages so the highlight moves.
     */
    fun setSelectedDate(day: Date?) {
        this.selectedMonth = day
        monthsPager.adapter?.notifyDataSetChanged()

    }

    fun setUpdateDataInterface(updateCustomData: UpdateCustomData) {
        this.updateCustomData = updateCustomData
    }

    /**
     * Hands out this view itself as the DateSource.
     */
    fun getDataSourceInterface(): DateSource {
        return this
    }

    override fun getDate() = selectedMonth

    /**
     * Saves the month at midnight of its own day. With isSetCustom true, it also sends the
     * whole-month range, computed as in getDateInfo, to updateCustomData and rebinds the pages.
     */
    override fun onDateSelected(month: Date, isSetCustom: Boolean) {
        selectedMonth = Calendar.getInstance().also {
            it.time = month
            it.set(Calendar.HOUR_OF_DAY, 0)
            it.set(Calendar.MINUTE, 0)
            it.set(Calendar.SECOND, 0)
            it.set(Calendar.MILLISECOND, 0)
        }.time
        if (isSetCustom) {
            selectedMonth?.let {
                val calendar = Calendar.getInstance()
                calendar.time = it
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                val fromDate = calendar.time
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                Timber.d("Actual max: ${calendar.getMaximum(Calendar.DAY_OF_MONTH)}")
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                val toDate = calendar.time

                updateCustomData?.setCustomDateInfo(
                        DateInfo(fromDate, toDate
                                , CalendarDialogActivity.Range.MONTH)
                )
            }
            monthsPager.adapter?.notifyDataSetChanged()
        }
    }


}
