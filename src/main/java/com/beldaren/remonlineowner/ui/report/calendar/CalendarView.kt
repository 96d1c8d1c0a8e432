/*
 * Shows a day picker that pages month by month: a header with the month name and year, a row of
 * weekday labels ordered by the chosen week start, and a ViewPager2 whose pages are six-week grids
 * of dates. setWeekStart must be called first. It configures the shared Calendar, fills the
 * weekday row and calls fillUI, which builds the first pages. moveLeft and moveRight step
 * initialMonth/initialYear by one month and return that month's grid, and the swipe callback uses
 * them to rebuild a window of up to three pages around the middle page. GridAdapter draws each
 * cell and reports clicks back through onDateSelected, and a later month gets a page only once its
 * grid has begun.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.WeekStart
import com.beldaren.remonlineowner.extentions.getLocale
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

/**
 * Acts as the DateKeeper handed to every grid adapter and as its own DateSource, which
 * getDataSourceInterface returns.
 */
class CalendarView(context: Context, attr: AttributeSet) :
    LinearLayout(context, attr),
    DateKeeper, DateSource {
    // basic
    private val sdf = SimpleDateFormat("LLLL yyyy", context.getLocale())
    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Shared cursor: moveLeft/moveRight step it, and every GridAdapter gets this same instance and
     * sets its time while drawing cells. Code here therefore sets day, month and year again before
     * reading it rather than trusting where it was left.
     */
    private val calendar: Calendar
    /**
     * Midnight of today once fillUI has run; reset and resetViaMove return the selection to it.
     */
    private var todayDate: Date? = null
    private var dateSelected: Date? = null
    /**
     * initialMonth (0-based, like Calendar.MONTH) and initialYear name the month the cursor is on;
     * moveLeft/moveRight take these, not the Calendar, as the source of truth.
     */
    private var initialMonth: Int = 0
    private var initialYear: Int = 0
    private var weekStart: WeekStart? = null
    private var updateCustomData: UpdateCustomData? = null
    private var swipeCallback: SwipeCallback = SwipeCallback()

    // paginaton
    private var startOffset: Int = 0

    // inflated views
    private val buttonLeft: ImageView
    private val buttonRight: ImageView
    private val headerMonthYear: TextView
    private val daysPager: ViewPager2
    private val weekDaysFrame: LinearLayout

    init {
        // inflating view
        layoutInflater.inflate(R.layout.calendar_days, this)

        // base views
        buttonLeft = findViewById(R.id.calendar_days_button_left)
        buttonRight = findViewById(R.id.calendar_days_button_right)
        headerMonthYear = findViewById(R.id.calendar_days_header)
        daysPager = findViewById(R.id.calendar_days_pager)
        daysPager.isClickable=false
        weekDaysFrame = findViewById(R.id.calendar_days_weekdays)

        // calendar
        calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.UK)
    }

    private fun fillUI(){
        // Zeroing the time fields puts every grid date on midnight, which GridAdapter relies on
        // when it matches a cell to the selection and to today.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        todayDate = calendar.time
        // set day to 1
        calendar[Calendar.DAY_OF_MONTH] = 1

        // set year and month title
        val monthTitle = sdf.format(calendar.time).capitalize()
        headerMonthYear.text = monthTitle
        // browsing 3 months
        var dateList = arrayListOf(moveLeft(), moveRight(), moveRight())
        // moving back
        moveLeft()
        // paginator inflate
        val adapter =
            DaysAdapter(
                dateList[0],
                dateList[1],
                dateList[2],
                context,
                calendar,
                daysPager,
                this
            )
        daysPager.adapter = adapter
        // offset
        daysPager.setCurrentItem(1, false)
        // check if right arrow available
        buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
        daysPager.registerOnPageChangeCallback(swipeCallback)
    }

    /**
     * Returns to the current month. If the user had paged back, resetViaMove rebuilds the pages;
     * otherwise only the selection goes back to today and the visible grids are redrawn.
     */
    fun reset() {
        if (startOffset > 0) {
            resetViaMove()
        } else {
            dateSelected = todayDate
            daysPager.adapter?.notifyDataSetChanged()
        }
    }

    private fun resetViaMove() {
        // Swipe handling is detached while the pages are replaced, so page moves caused by the
        // data change do not run SwipeCallback. It is reattached at the end of the posted block.
        daysPager.unregisterOnPageChangeCallback(swipeCallback)
        daysPager.post {
            // Each moveRight advances the cursor one month, so startOffset of them undo the months
            // stepped back; for example, an offset of 2 from a middle page of March returns to
            // May.
            for (i in 0 until startOffset) {
                moveRight()
            }
            startOffset = 0
            var dateList = arrayListOf(moveLeft(), moveRight(), moveRight())
            moveLeft()
            // As after a swipe, the next month gets a page only once its grid has begun.
            if (dateList[2][0].time >= Date().time) dateList.removeAt(2)
            val newadapter = daysPager.adapter as DaysAdapter
            newadapter.setData(dateList)
            headerMonthYear.text = sdf.format(calendar.time).capitalize()
            // set new callback
            daysPager.registerOnPageChangeCallback(swipeCallback)
        }
        // Runs at once, before the posted rebuild, so the selection is already today when the new
        // grids are drawn.
        dateSelected = todayDate
    }

    /**
     * Moves initialMonth/initialYear one month back and returns that month's grid, starting on the
     * last firstDayOfWeek on or before the 1st. Going back from January (0) first sets 12 and
     * decrements the year, so the result is December (11) of the previous year.
     */
    private fun moveLeft(): ArrayList<Date> {
        calendar[DAY_OF_MONTH] = 1
        if (initialMonth == 0) {
            initialMonth = 12
            calendar[YEAR] = --initialYear
        }
        calendar[MONTH] = --initialMonth
        calendar[YEAR] = initialYear

        // shift counts the days from the week start to the 1st, in 0..6. With a Monday start (2),
        // a 1st on Wednesday (4) gives 2, and a 1st on Sunday (1) gives 1 - 2 + 7 = 6, so the grid
        // opens on the Monday six days earlier.
        val shift = if (calendar[DAY_OF_WEEK] >= calendar.firstDayOfWeek) {
            calendar[DAY_OF_WEEK] - calendar.firstDayOfWeek
        } else {
            calendar[DAY_OF_WEEK] - calendar.firstDayOfWeek + 7
        }

        calendar.add(DAY_OF_MONTH, -shift)

        var dateArray = ArrayList<Date>(DAYS_IN_GRID)
        for (idx in 1..DAYS_IN_GRID) {
            dateArray.add(calendar.time)
            calendar.add(DAY_OF_MONTH, 1)
        }
        // The loop has run the calendar past the month, so month and year are set back and the day
        // is parked on the 15th. This leaves the cursor inside the grid's month for the header
        // text.
        calendar[MONTH] = initialMonth
        calendar[YEAR] = initialYear
        calendar[DAY_OF_MONTH] = 15
        return dateArray
    }

    /**
     * Mirror of moveLeft. It steps one month forward, turning December (11) into January (0) of
     * the next year through the -1 reset, and returns the new month's grid with the cursor left on
     * its 15th.
     */
    private fun moveRight(): ArrayList<Date> {
        calendar[DAY_OF_MONTH] = 1
        if (initialMonth == 11) {
            initialMonth = -1
            calendar[YEAR] = ++initialYear
        }
        calendar[MONTH] = ++initialMonth
        calendar[YEAR] = initialYear

        val shift = if (calendar[DAY_OF_WEEK] >= calendar.firstDayOfWeek) {
            calendar[DAY_OF_WEEK] - calendar.firstDayOfWeek
        } else {
            calendar[DAY_OF_WEEK] - calendar.firstDayOfWeek + 7
        }

        calendar.add(DAY_OF_MONTH, -shift)

        var dateArray = ArrayList<Date>(DAYS_IN_GRID)
        for (idx in 1..DAYS_IN_GRID) {
            dateArray.add(calendar.time)
            calendar.add(DAY_OF_MONTH, 1)
        }
        calendar[MONTH] = initialMonth
        calendar[YEAR] = initialYear
        calendar[DAY_OF_MONTH] = 15
        return dateArray
    }

    /**
     * Null until a day is selected; otherwise a Range.DAY value built from the selected date
     * passed twice.
     */
    override fun getDateInfo(): DateInfo? =
        dateSelected?.let {
            DateInfo(
                it, it,
                CalendarDialogActivity.Range.DAY
            )
        }

    override fun getDate(): Date? = dateSelected

    /**
     * isSetCustom is true for user clicks, which notify updateCustomData and redraw the pages.
     * GridAdapter.getView calls this with false while drawing the selected cell, so only the field
     * is stored and drawing does not trigger another redraw.
     */
    override fun onDateSelected(day: Date, isSetCustom: Boolean) {
        dateSelected = day
        // listeners notifying
        if (isSetCustom) {
            updateCustomData?.setCustomDateInfo(DateInfo(dateSelected!!, dateSelected!!,CalendarDialogActivity.Range.DAY))
            // also notifying dataset about change
            daysPager.adapter?.notifyDataSetChanged()
        }
    }


    /**
     * Sets the selection from outside, or clears it with null, and redraws the grids so the
     * highlight moves.
     */
    fun setSelectedDate(day: Date?) {
        dateSelected=day
        daysPager.adapter?.notifyDataSetChanged()
    }

    fun getDataSourceInterface(): DateSource {
        return this
    }

    fun setUpdateDataInterface(updateCustomData: UpdateCustomData) {
        this.updateCustomData = updateCustomData
    }

    /**
     * Sets the week start on the shared calendar, takes the current month as the starting point
     * and wires the arrow buttons. It then labels the weekday row and builds the pages through
     * fillUI.
     */
    fun setWeekStart(weekStart: WeekStart) {
        this.weekStart = weekStart
        when (weekStart) {
            WeekStart.SUNDAY -> calendar.firstDayOfWeek = Calendar.SUNDAY
            WeekStart.MONDAY -> calendar.firstDayOfWeek = Calendar.MONDAY
            WeekStart.SATURDAY -> calendar.firstDayOfWeek = Calendar.SATURDAY
            WeekStart.FRIDAY -> calendar.firstDayOfWeek = Calendar.FRIDAY

        }
        // today date
        todayDate = Calendar.getInstance().time
        // initial year and month
        initialMonth = calendar.get(MONTH)
        initialYear = calendar.get(YEAR)

        val directionListener = DirectionListener()
        buttonLeft.setOnClickListener(directionListener)
        buttonRight.setOnClickListener(directionListener)

        // weekday names are indexed from Calendar.SUNDAY = 1
        var index = calendar.firstDayOfWeek

        var weekdays: Array<String> = if ("world" == "ru") {
            if (!resources.configuration.locales.get(0).toLanguageTag().run { contains("ru") || contains("uk")||contains("pl") }!!) {
                DateFormatSymbols.getInstance(Locale("ru", "RU")).shortWeekdays
            } else {
                DateFormatSymbols.getInstance().shortWeekdays
            }
        } else {
            DateFormatSymbols.getInstance().shortWeekdays
        }
        // shortWeekdays has an empty entry at 0 and Sunday..Saturday at 1..7, and each case
        // arranges it so consecutive entries from index give the row in week order. Monday appends
        // Sunday as entry 8 and reads from 2; Friday rewrites 0..6 as Friday, Saturday,
        // Sunday..Thursday and reads from 0; Saturday puts Saturday at 0 and reads from 0; Sunday
        // reads from 1 unchanged.
        when (calendar.firstDayOfWeek) {
            Calendar.MONDAY -> {
                weekdays += weekdays[1]
            }
            Calendar.FRIDAY -> {
                val old = weekdays.copyOf()
                weekdays[0] = old[6]
                weekdays[1] = old[7]
                weekdays[7] = ""
                weekdays[2] = old[1]
                weekdays[3] = old[2]
                weekdays[4] = old[3]
                weekdays[5] = old[4]
                weekdays[6] = old[5]
                index = 0
            }
            Calendar.SATURDAY -> {
                weekdays[0] = weekdays[7]
                index = 0
            }
        }
        // Each header child takes the next name. A name starting with a lowercase letter gets its
        // first letter title-cased, and empty names are left as they are.
        weekDaysFrame.children.forEach {
            (it as TextView).text = weekdays[index].let {

                if (0 < it.length && it.get(0).isLowerCase()) {
                    it.get(0).titlecase(Locale.getDefault()) + it.substring(1)
                } else {
                    it
                }
            }
            index++
        }
        fillUI()
    }

    //navigation listener
    inner class SwipeCallback : ViewPager2.OnPageChangeCallback() {
        /**
         * Only the outer pages trigger a rebuild, which is posted to run after the page change.
         * setData then re-centres on page 1 with the new month in the middle.
         */
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            Log.e("Calendar", "Selected!!! - $position")
            // left call
            if (position == 0) {
                startOffset++
                daysPager.post {
                    // Page 0 held the month before the old middle, so the cursor first steps back
                    // once to make it the new middle. The next three calls build its neighbours
                    // and the last moveLeft returns to it. Example: middle March, swipe left gives
                    // cursor February, then pages January, February and March, then cursor
                    // February.
                    moveLeft()
                    var dateList = arrayListOf(
                        moveLeft(),
                        moveRight(),
                        moveRight()
                    )
                    moveLeft()
                    val adapter = daysPager.adapter as DaysAdapter
                    adapter.setData(dateList)
                    headerMonthYear.text = sdf.format(calendar.time).capitalize()
                    // A later month now exists, so the right arrow is shown as active.
                    buttonRight.setImageResource(R.drawable.ic_caret_right)
                }
            }

            if (position == 2) {
                startOffset--
                daysPager.post {
                    // Steps the cursor to the month on page 2 and rebuilds only when that month's
                    // grid starts before now.
                    var rightMonth = moveRight()
                    if (rightMonth[0].time < Date().time) {
                        // Builds the previous and the new middle month, and adds the following
                        // month only if its grid also starts before now. Example: on the 15th of
                        // April, a swipe from March to April gives pages March and April. May's
                        // grid starts no earlier than the 25th of April, after today, so May is
                        // left out and the cursor returns to April.
                        var dateList = arrayListOf(
                            moveLeft(),
                            moveRight()
                        )
                        rightMonth = moveRight()
                        if (rightMonth[0].time < Date().time) {
                            dateList.add(rightMonth)
                        }
                        moveLeft()
                        val adapter = daysPager.adapter as DaysAdapter
                        adapter.setData(dateList)
                        headerMonthYear.text = sdf.format(calendar.time).capitalize()
                    }
                }
            }

            if (position == 1) {
                if (daysPager.adapter != null) {
                    // Two pages mean the middle page is the newest month allowed, so the right
                    // arrow is grayed.
                    if (daysPager.adapter!!.itemCount == 2) {
                        buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
                    }
                }
            }
        }
    }

    // button callback for month controlling
    private inner class DirectionListener : OnClickListener {
        /**
         * The arrows reuse the swipe path: animating to page 0 or 2 fires
         * SwipeCallback.onPageSelected just as a swipe does. With only two pages, ViewPager2
         * clamps index 2 to the last page, which is already current, so the right arrow then has
         * no effect.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.calendar_days_button_left -> {
                    daysPager.setCurrentItem(0, true)
                }

                R.id.calendar_days_button_right -> {
                    daysPager.setCurrentItem(2, true)
                }
            }
        }
    }

    // page adapter
    class DaysAdapter(
        private val leftCalendar: ArrayList<Date>,
        private val middleCalendar: ArrayList<Date>,
        private val rightCalendar: ArrayList<Date>,
        private val context: Context,
        private val calendar: Calendar,
        private val recycler: ViewPager2,
        private val dateKeeper: DateKeeper
    ) : RecyclerView.Adapter<DaysAdapter.DaysHolder>() {

        /**
         * One 42-date grid per page, and the page count is its size: two after init, and two or
         * three after setData.
         */
        private val daysQueue = ArrayList<ArrayList<Date>>()

        init {
            daysQueue.add(leftCalendar)
            daysQueue.add(middleCalendar)
        }

        /**
         * Pages are matched by the first date of their grids. A month that stays in the window
         * keeps its page, and only months entering or leaving are inserted or removed. Page 1 is
         * selected in a later frame, once the updates are applied.
         */
        fun setData(dates: ArrayList<ArrayList<Date>>) {
            val diffResult = DiffUtil.calculateDiff(DayDiffUtil(daysQueue, dates))
            daysQueue.clear()
            daysQueue.addAll(dates)
            diffResult.dispatchUpdatesTo(this)
            recycler.post {
                recycler.setCurrentItem(1)
            }
        }

        class DaysHolder(daysView: View) :
            RecyclerView.ViewHolder(daysView) {
            val gridView = daysView.findViewById<GridView>(R.id.calendar_grid_days)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DaysHolder =
            DaysHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.grid_layout_days, parent, false)
            )


        /**
         * A recycled holder keeps its existing GridAdapter and receives the new grid through
         * setData; only a fresh holder gets the newly built adapter.
         */
        override fun onBindViewHolder(holder: DaysHolder, position: Int) {
            val gridAdapter = GridAdapter(
                context,
                R.layout.cell_layout_days,
                calendar,
                dateKeeper
            )
            gridAdapter.setData(daysQueue[position])
            if (holder.gridView.adapter != null) {
                (holder.gridView.adapter as GridAdapter).setData(daysQueue[position])
            } else {
                holder.gridView.adapter = gridAdapter
            }
            holder.gridView.requestFocus()
        }

        override fun getItemCount(): Int = daysQueue.size
    }

    // days adapter grid
    class GridAdapter(
        context: Context,
        private val viewRes: Int,
        private val calendar: Calendar,
        private val dateKeeper: DateKeeper
    ) : ArrayAdapter<Date>(context, viewRes) {

        private var data: ArrayList<Date> = arrayListOf()
        /**
         * The 1st of the month being drawn, or null outside it. getView sets and clears it as it
         * passes cells falling on a 1st, so it depends on cells being requested in ascending
         * position order, and setData clears it for each new grid.
         */
        private var month: Date? = null

        fun setData(data: ArrayList<Date>) {
            this.month = null
            this.data = data
        }

        override fun getItem(position: Int): Date {
            return data[position]
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {

            val resultView: TextView = if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(viewRes, parent, false) as TextView
            } else {
                convertView as TextView
            }
            //set listener
            resultView.setOnClickListener {
                Timber.d("Setting date from calendar: ${getItem(position)}")
                if (((it as TextView).currentTextColor == context.getColor(R.color.black))||(it.currentTextColor == Color.WHITE)) {
                    dateKeeper.onDateSelected(
                        getItem(position), true
                    )
                }
            }

            calendar.time = getItem(position)
            // check day
            var day = calendar.get(Calendar.DAY_OF_MONTH)
            // The first 1st in the grid opens the shown month and the next 1st, of the following
            // month, closes it. The equality check stops a repeated draw of the same opening cell
            // from closing it. Example: a grid opening on the 27th of the previous month sets
            // month at the shown month's 1st and clears it at the next month's 1st.
            if ((day == 1) && (calendar.time != month)) {
                month = if (month != null) null else calendar.time
            }
            resultView.text = calendar[DAY_OF_MONTH].toString()
            // cheking month
            if (calendar.time.after(Date())) {
                resultView.setTextColor(Color.GRAY)
            }
            // Date.month is 0-based like Calendar.MONTH. With month null the comparison is false,
            // so cells of neighbouring months become transparent. Cells of the shown month are
            // gray if after now and black otherwise, and since grid dates are midnight, today's
            // cell stays black.
            if ((calendar[MONTH] == month?.month)) {
                if (calendar.time.after(Date())) {
                    resultView.setTextColor(Color.GRAY)
                } else {
                    resultView.setTextColor(context.getColor(R.color.black))
                }
            } else {
                resultView.setTextColor(Color.TRANSPARENT)
            }

            // Cleared on every draw because a converted view may still carry an earlier highlight.
            resultView.background = null
            //selection
            getItem(position).time.let { date ->
                dateKeeper.getDate()?.let { dateSelected ->
                    if ((date == dateSelected.time) && (resultView.currentTextColor == context.getColor(R.color.black))) {
                        resultView.background =
                            context.resources.getDrawable(R.drawable.selected_round_blue, null)
                        resultView.setTextColor(Color.WHITE)
                        dateKeeper.onDateSelected(getItem(position), false)
                    }
                }
            }

            // check if date is today
            val todayDate = Calendar.getInstance(TimeZone.getDefault())
            todayDate[Calendar.HOUR_OF_DAY] = 0
            todayDate[Calendar.MINUTE] = 0
            todayDate[Calendar.SECOND] = 0
            if ((resultView.currentTextColor == context.getColor(R.color.black)) && (todayDate.time.time / 1000) == (getItem(
                    position
                ).time) / 1000
            ) {
                Timber.d("Setting today : ${todayDate.time.time}")
                resultView.background =
                    context.resources.getDrawable(R.drawable.selected_round_gray, null)
                resultView.setTextColor(Color.WHITE)
            }
            return resultView
        }

        override fun getCount(): Int = data.size
    }

    // diff util for recyclerview
    class DayDiffUtil(
        private val oldList: ArrayList<ArrayList<Date>>,
        private val newList: ArrayList<ArrayList<Date>>
    ) : DiffUtil.Callback() {
        enum class PayloadKey {
            VALUE
        }

        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        /**
         * Pages count as the same month when their grids start on the same instant. Contents are
         * compared the same way, so a matched page is never reported as changed.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition][0].time == newList[newItemPosition][0].time
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition][0].time == newList[newItemPosition][0].time
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            listOf(PayloadKey.VALUE)
    }

    companion object {
        /**
         * Six rows of seven days, enough for a leading shift of at most 6 plus 31 days, which is
         * 37 cells.
         */
        val DAYS_IN_GRID = 42
    }
}
