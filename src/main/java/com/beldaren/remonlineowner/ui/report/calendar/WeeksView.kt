/*
 * Shows a picker of whole weeks, one month per page: a header with the month and year, two arrow
 * buttons, and a ViewPager2 whose pages are GridViews of six week cells each. moveLeft and
 * moveRight step the shared calendar by one month and return that month's six week ranges. fillUI,
 * SwipeCallback and resetViaMove combine these into a window of the previous, shown and next
 * month, which WeeksAdapter diffs in place and recentres on page 1. GridAdapter colours each week
 * cell and reports taps back through DatePairKeeper to onDateSelected, which stores the range and
 * passes it to UpdateCustomData. setWeekStart must run first, since it sets the week start and the
 * month and builds the pager.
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
import com.beldaren.remonlineowner.enums.WeekStart
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.extentions.startDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

/**
 * Serves as the DateSource and DatePairKeeper for its own GridAdapters, so the selected range
 * lives here and survives page rebinding.
 */
class WeeksView(context: Context, attr: AttributeSet) :
    LinearLayout(context, attr), DateSource, DatePairKeeper {

    /**
     * Header format: the stand-alone month name and year in the context locale, capitalized after
     * formatting.
     */
    private val sdf = SimpleDateFormat("LLLL yyyy", context.getLocale())
    private val layoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Zero-based month (0–11) and year of the page at position 1. moveLeft and moveRight change
     * them by one month and write them back into calendar.
     */
    private var initialMonth = 0
    private var initialYear = 0
    private val buttonLeft: ImageView
    private val buttonRight: ImageView
    private val headerMonthYear: TextView
    private val weeksPager: ViewPager2
    private var updateCustomData: UpdateCustomData? = null
    /**
     * Months paged back from today's month minus months paged forward. reset uses it to decide how
     * far to step forward again.
     */
    private var startOffset = 0
    /**
     * Today with only the hour cleared, set in fillUI and used to find nowPair.
     */
    private var now: Date = Date()
    /**
     * The week range that contains now, found among the three grids built in fillUI. reset
     * reselects it.
     */
    private var nowPair: Pair<Date, Date>? = null

    init {
        // Inflated into this view, so the findViewById calls below find the arrows, header and
        // pager among its children.
        layoutInflater.inflate(R.layout.calendar_weeks, this)
        buttonLeft = findViewById(R.id.calendar_weeks_button_left)
        buttonRight = findViewById(R.id.calendar_weeks_button_right)
        headerMonthYear = findViewById(R.id.calendar_weeks_header)
        weeksPager = findViewById(R.id.calendar_weeks_pager)
    }

    /**
     * A single instance, so resetViaMove can unregister and re-register the same object.
     */
    private val swipeCallback = SwipeCallback()
    /**
     * Shared with every GridAdapter, which sets its time while binding. For this reason moveLeft
     * and moveRight set month, year and day from initialMonth and initialYear instead of relying
     * on its current time.
     */
    private val calendar: Calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.UK)

    /**
     * Returns the picker to today's week. If the user has paged back, the months are first rebuilt
     * around today's month. Otherwise only the selection is put back on nowPair and the pages are
     * redrawn.
     */
    fun reset() {
        if (startOffset > 0) {
            resetViaMove()
        } else {
            nowPair?.let {
                onDateSelected(it.first, it.second, true)
            }
            weeksPager.adapter?.notifyDataSetChanged()
        }
    }

    private fun resetViaMove() {
        // Unregistered so the page changes caused by setData below don't run SwipeCallback and
        // shift the months a second time.
        weeksPager.unregisterOnPageChangeCallback(swipeCallback)
        weeksPager.post {
            // Each moveRight undoes one page back. For example, with startOffset 2 and the middle
            // page on March, two steps return to May.
            repeat(startOffset) {
                moveRight()
            }
            startOffset = 0
            // Builds the previous, current and next months, then steps back so initialMonth
            // matches page 1. As after a swipe, the next month gets a page only once its first
            // grid week has begun.
            val left = moveLeft()
            val middle = moveRight()
            val right = moveRight()
            moveLeft()
            (weeksPager.adapter as WeeksAdapter).setData(
                arrayListOf(
                    left,
                    middle
                ).apply { if (right[0].first.time < Date().time) add(right) }
            )
            headerMonthYear.text = sdf.format(calendar.time).capitalize()
            weeksPager.registerOnPageChangeCallback(swipeCallback)
        }
        // Runs at once, before the posted rebuild, so the selection is already on today's week
        // when the pages are redrawn.
        nowPair?.let {
            onDateSelected(it.first, it.second, true)
        }
    }

    private fun fillUI() {
        // Only the hour is cleared. The current minutes and seconds stay in now and carry into the
        // week bounds built next.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        now = calendar.time
        calendar[Calendar.DAY_OF_MONTH] = 1
        headerMonthYear.text = sdf.format(calendar.time)
            .capitalize()

        // Goes one month back and then two forward, which leaves initialMonth one month ahead of
        // today. The moveLeft below brings it back.
        val left = moveLeft()
        val middle = moveRight()
        val right = moveRight()

        arrayListOf(left, middle, right).forEach { weeks ->
            weeks.forEach {
                // Neighbouring grids share weeks, so a match can happen more than once. The last
                // match is kept; its bounds are the same.
                if (now.time in it.first.time..it.second.time) {
                    nowPair = Pair(it.first, it.second)
                    Timber.d("Setting today: $nowPair")
                }
            }
        }
        moveLeft()
        // The adapter's queue starts with left and middle only, so the pager opens with two pages
        // and the right arrow grey.
        weeksPager.adapter =
            WeeksAdapter(left, middle, right, context, calendar, weeksPager, this)
        // Page 1 is today's month. Passing false skips the scroll animation.
        weeksPager.setCurrentItem(1, false)
        buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
        weeksPager.registerOnPageChangeCallback(swipeCallback)
    }

    /**
     * Keeps the shown month on page 1. After a swipe to an edge page, it rebuilds the three-month
     * window around the new month, and setData moves the pager back to page 1.
     */
    inner class SwipeCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Example: with May in the middle, the first moveLeft below makes April current. Its
            // neighbours are then built, and the queue becomes March, April, May.
            if (position == 0) {
                startOffset++
                weeksPager.post {
                    Timber.e("Selected!!! - moving 0")
                    moveLeft()
                    val left = moveLeft()
                    val middle = moveRight()
                    val right = moveRight()
                    moveLeft()
                    (weeksPager.adapter as WeeksAdapter).setData(
                        arrayListOf(
                            left,
                            middle,
                            right
                        )
                    )
                    headerMonthYear.text = sdf.format(calendar.time)
                        .capitalize()
                    // A later month now has a page, so the right arrow is shown as active.
                    buttonRight.setImageResource(R.drawable.ic_caret_right)
                }
            }
            if (position == 2) {
                startOffset--
                weeksPager.post {
                    Timber.e("Selected!!! - moving 2")
                    // This moveRight already makes the swiped-to month current. The window is
                    // rebuilt only if that month's first grid week has started before now.
                    if (moveRight()[0].first.time < Date().time) {
                        // moveLeft and then moveRight give the previous and the current month,
                        // ending on the current one.
                        val dates = arrayListOf(moveLeft(), moveRight())
                        val right = moveRight()
                        // The next month is shown only if it has already started
                        if (right[0].first.time < Date().time) {
                            dates.add(right)
                        }
                        // Steps back from the month after next to the month that was swiped to.
                        moveLeft()
                        (weeksPager.adapter as WeeksAdapter).setData(dates)
                        headerMonthYear.text = sdf.format(calendar.time)
                            .capitalize()
                    } else {
                        // No rebuild happens here; only the arrow turns grey.
                        buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
                    }

                }
            }
            if (position == 1) {
                Timber.e("Selected!!! - moving 1")
                // Two pages means there is no later month. setData's recentring to page 1 also
                // arrives here.
                if (weeksPager.adapter?.itemCount == 2) {
                    buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
                }
            }
        }
    }

    /**
     * Переходит на следующий месяц и вычисляет недели сетки из 42 дней, начиная с первого дня недели,
     * на который приходится первое число месяца
     * @return список из 6 пар (начало и конец недели)
     */
    private fun moveRight(): ArrayList<Pair<Date, Date>> {
        // Rolls December over: -1 plus the increment below gives January (0) of the next year.
        if (initialMonth == 11) {
            initialMonth = -1
            calendar[Calendar.YEAR] = ++initialYear
        }
        calendar[Calendar.MONTH] = ++initialMonth
        calendar[Calendar.YEAR] = initialYear
        calendar[Calendar.DAY_OF_MONTH] = 1

        // Number of days from the week start back to the 1st, always 0–6. Example: weeks start
        // Monday (2) and the 1st is a Sunday (1), so 1 − 2 + 7 = 6 days back.
        val firstDayOfWeek = if (calendar[Calendar.DAY_OF_WEEK] >= calendar.firstDayOfWeek) {
            calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek
        } else calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek + 7

        calendar.add(Calendar.DATE, -firstDayOfWeek)

        val dates = ArrayList<Pair<Date, Date>>(DAYS_IN_GRID)

        // i takes the values 1, 8, 15, 22, 29 and 36, so six weeks are built. Each end is six days
        // after its start, and the next start is one day later.
        for (i in 1..DAYS_IN_GRID step 7) {
            val weekStart = calendar.time
            calendar.add(Calendar.DATE, 6)
            val weekEnd = calendar.time
            dates.add(Pair(weekStart, weekEnd))
            calendar.add(Calendar.DATE, 1)
        }
        // The loop leaves calendar six weeks ahead. Month and year go back to the stepped month,
        // but the day of month stays where the loop stopped until the next step sets it to 1.
        calendar[Calendar.MONTH] = initialMonth
        calendar[Calendar.YEAR] = initialYear
        return dates
    }

    /**
     * Mirrors moveRight one month back. January wraps to 12, and the decrement below turns that
     * into December (11) of the previous year.
     */
    private fun moveLeft(): ArrayList<Pair<Date, Date>> {
        if (initialMonth == 0) {
            initialMonth = 12
            calendar[Calendar.YEAR] = --initialYear
        }
        calendar[Calendar.MONTH] = --initialMonth
        calendar[Calendar.YEAR] = initialYear
        calendar[Calendar.DAY_OF_MONTH] = 1

        val firstDayOfWeek = if (calendar[Calendar.DAY_OF_WEEK] >= calendar.firstDayOfWeek) {
            calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek
        } else calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek + 7

        calendar.add(Calendar.DATE, -firstDayOfWeek)

        val dates = ArrayList<Pair<Date, Date>>(DAYS_IN_GRID)

        for (i in 1..DAYS_IN_GRID step 7) {
            val weekStart = calendar.time
            calendar.add(Calendar.DATE, 6)
            val weekEnd = calendar.time
            dates.add(Pair(weekStart, weekEnd))
            calendar.add(Calendar.DATE, 1)
        }
        calendar[Calendar.MONTH] = initialMonth
        calendar[Calendar.YEAR] = initialYear
        return dates
    }

    /**
     * The arrows only change the page; SwipeCallback then steps the months as it does for a swipe.
     * ViewPager2 clamps the index to the last page, so with two pages the right arrow changes
     * nothing.
     */
    private inner class DirectionListener : OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.calendar_weeks_button_left -> {
                    weeksPager.setCurrentItem(0, true)
                }
                R.id.calendar_weeks_button_right -> {
                    weeksPager.setCurrentItem(2, true)
                }
            }
        }
    }

    private lateinit var weekStart: WeekStart
    /**
     * The only caller of fillUI, so the pager has no adapter until this runs. calendar still holds
     * the current time here, so initialMonth and initialYear start on today's month.
     */
    fun setWeekStart(weekStart: WeekStart) {
        this.weekStart = weekStart

        when (weekStart) {
            WeekStart.MONDAY -> {
                calendar.firstDayOfWeek = Calendar.MONDAY
            }
            WeekStart.SUNDAY -> {
                calendar.firstDayOfWeek = Calendar.SUNDAY
            }
            WeekStart.SATURDAY -> {
                calendar.firstDayOfWeek = Calendar.SATURDAY
            }
            WeekStart.FRIDAY -> {
                calendar.firstDayOfWeek = Calendar.FRIDAY
            }
        }
        initialMonth = calendar[Calendar.MONTH]
        initialYear = calendar[Calendar.YEAR]

        val listener = DirectionListener()
        buttonLeft.setOnClickListener(listener)
        buttonRight.setOnClickListener(listener)
        fillUI()
    }

    private var dateSelectedFirst: Date? = null
    private var dateSelectedSecond: Date? = null
    /**
     * isSetCustom separates user choices from the silent updates GridAdapter makes while binding.
     * User choices are pushed to updateCustomData and redraw the pager. Redrawing during binding
     * would rebind the cells and call back here again.
     */
    override fun onDateSelected(dateFirst: Date, dateSecond: Date, isSetCustom: Boolean) {
        this.dateSelectedFirst = dateFirst
        this.dateSelectedSecond = dateSecond
        if (isSetCustom) {
            // If no listener is set, the range is only stored.
            updateCustomData?.setCustomDateInfo(
                DateInfo(
                    dateSelectedFirst!!,
                    dateSelectedSecond!!,
                    CalendarDialogActivity.Range.WEEK
                )
            )
            weeksPager.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Both values are null until a week is chosen or set. GridAdapter treats a null start as
     * today.
     */
    override fun getDates(): Pair<Date?, Date?> = Pair(dateSelectedFirst, dateSelectedSecond)

    /**
     * Returns null unless both bounds are set.
     */
    override fun getDateInfo(): DateInfo? =
        if (getDates().first != null && getDates().second != null) {
            DateInfo(
                getDates().first!!,
                // The end handed out is the start of the week's last day, like the other views' ends.
                Date(Calendar.getInstance().apply { time = getDates().second!! }.startDay()),
                CalendarDialogActivity.Range.WEEK
            )
        } else null

    /**
     * A null DateInfo clears the selection. After the redraw, GridAdapter falls back to today and
     * stores today's week as the selection.
     */
    fun setSelectedDate(day: DateInfo?) {
        dateSelectedFirst = day?.start
        dateSelectedSecond = day?.end
        weeksPager.adapter?.notifyDataSetChanged()
    }

    fun getDataSourceInterface(): DateSource = this

    fun setUpdateDataInterface(updateCustomData: UpdateCustomData) {
        this.updateCustomData = updateCustomData
    }

    /**
     * Backs the pager. Each page is one month's six week ranges, held in weeksQueue with the
     * earliest month first.
     */
    class WeeksAdapter(
        private val leftCalendar: ArrayList<Pair<Date, Date>>,
        private val middleCalendar: ArrayList<Pair<Date, Date>>,
        private val rightCalendar: ArrayList<Pair<Date, Date>>,
        private val context: Context,
        private val calendar: Calendar,
        private val recycler: ViewPager2,
        private val dateKeeper: DatePairKeeper
    ) :
        RecyclerView.Adapter<WeeksAdapter.WeeksHolder>() {
        private val weeksQueue = ArrayList<ArrayList<Pair<Date, Date>>>()

        init {
            weeksQueue.add(leftCalendar)
            weeksQueue.add(middleCalendar)
            weeksQueue.forEach { it.forEach { it.first } }
        }

        fun setData(dates: ArrayList<ArrayList<Pair<Date, Date>>>) {
            dates.forEach { it.forEach { it.first } }
            // Diffed against the old queue before it is replaced, then dispatched. Example: old
            // [April, May] and new [March, April, May] match April and May by their first week
            // start and insert March at 0.
            val diff = DiffUtil.calculateDiff(WeekDiffUtil(weeksQueue, dates))
            weeksQueue.clear()
            weeksQueue.addAll(dates)
            diff.dispatchUpdatesTo(this)
            // Posted so the recentring runs after the changes are applied. It keeps the shown
            // month on page 1.
            recycler.post { recycler.setCurrentItem(1) }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): WeeksHolder {
            val from = LayoutInflater.from(parent.context)
            val view = from.inflate(R.layout.grid_layout_weeks, parent, false)
            return WeeksHolder(view)
        }

        /**
         * A reused holder keeps its first GridAdapter and only receives the new weeks. The adapter
         * built above is installed only into an empty grid.
         */
        override fun onBindViewHolder(holder: WeeksHolder, position: Int) {
            val adapter = GridAdapter(context, R.layout.cell_layout_weeks, calendar, dateKeeper)
            adapter.setData(weeksQueue[position])
            if (holder.gridView.adapter != null) {
                (holder.gridView.adapter as GridAdapter).setData(weeksQueue[position])
            } else {
                holder.gridView.adapter = adapter
            }
            holder.gridView.requestFocus()
        }

        override fun getItemCount() = weeksQueue.size

        class WeeksHolder(weeksView: View) : RecyclerView.ViewHolder(weeksView) {
            val gridView: GridView = weeksView.findViewById(R.id.calendar_weeks_grid)
        }

    }

    /**
     * Identifies a month grid by the start time, in milliseconds, of its first week. Both checks
     * use it, so grids with the same first start count as unchanged.
     */
    class WeekDiffUtil(
        private val oldList: ArrayList<ArrayList<Pair<Date, Date>>>,
        private val newList: ArrayList<ArrayList<Pair<Date, Date>>>
    ) :
        DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition][0].first.time == newList[newItemPosition][0].first.time

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition][0].first.time == newList[newItemPosition][0].first.time

        /**
         * Every change reports the same single payload value.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            listOf(PayloadKey.VALUE)

        enum class PayloadKey {
            VALUE
        }

    }

    /**
     * Supplies one page's cells. Each cell is a TextView for one week range, coloured by date,
     * month, selection and today.
     */
    class GridAdapter(
        context: Context,
        private val viewRes: Int,
        private val calendar: Calendar,
        private val dateKeeper: DatePairKeeper
    ) :
        ArrayAdapter<Pair<Date, Date>>(context, viewRes) {
        /**
         * setData keeps the list it is given, not a copy.
         */
        private var data = arrayListOf<Pair<Date, Date>>()
        private val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val sdf = SimpleDateFormat("dd MMMM", context.getLocale())
        fun setData(data: ArrayList<Pair<Date, Date>>) {
            this.data = data
        }

        override fun getItem(position: Int): Pair<Date, Date> = data[position]

        override fun getCount() = data.size

        /**
         * Steps run in order, and each one reads the text colour set before it: colour by date and
         * month, then the selection fill, then the today mark.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = if (convertView == null) {
                layoutInflater.inflate(viewRes, parent, false) as TextView
            } else {
                convertView as TextView
            }
            view.background = null
            // Taps are ignored for weeks starting after now. Only black (plain) or white (filled)
            // text passes, so grey future cells and transparent out-of-month cells are skipped.
            view.setOnClickListener {
                if (getItem(position).first.time <= Date().time) {
                    val textView = it as TextView
                    if (textView.currentTextColor == context.getColor(R.color.black) || textView.currentTextColor == Color.WHITE) {
                        val startDate = Calendar.getInstance()
                        startDate.time = getItem(position).first
                        // Sends 00:00:00.000 on the first day to 23:59:00.000 on the last. These
                        // are the same bounds the highlight code below builds.
                        startDate.set(Calendar.HOUR_OF_DAY, 0)
                        startDate.set(Calendar.MINUTE, 0)
                        startDate.set(Calendar.SECOND, 0)
                        startDate.set(Calendar.MILLISECOND, 0)
                        val endDate = Calendar.getInstance()
                        endDate.time = getItem(position).second
                        endDate.set(Calendar.HOUR_OF_DAY, 23)
                        endDate.set(Calendar.MINUTE, 59)
                        endDate.set(Calendar.SECOND, 0)
                        endDate.set(Calendar.MILLISECOND, 0)
                        dateKeeper.onDateSelected(
                            startDate.time, endDate.time, true
                        )
                    }
                }
                Timber.d("Week selected")
            }
            // This sets the time of the calendar shared with WeeksView.
            calendar.time = getItem(position).first
            if (calendar.time.after(Date())) {
                //Красим даты за будущим числом в серый
                view.setTextColor(Color.GRAY)
            } else {
                view.setTextColor(context.getColor(R.color.black))
            }
            // Week index 3 of 6 ends 27 days after the grid start. The grid starts 0–6 days before
            // the 1st, so this week ends between the 22nd and the 28th, always within the page's
            // month.
            val monthEnd = getItem(count / 2).second
            val currentMonth = monthEnd.month
            // A week is kept if either end lies in the month. For example, on a May page the week
            // from 28 April to 4 May keeps its colour, because its end is in May.
            if (calendar.get(Calendar.MONTH) != currentMonth) {
                calendar.time = getItem(position).second
                if (calendar.get(Calendar.MONTH) != currentMonth) {
                    //Делаем прозрачными недели, целиком лежащие в предыдущем или будущем месяце
                    view.setTextColor(Color.TRANSPARENT)
                }
            }

            // With no selection, today is used. The week containing today is then filled and,
            // through onDateSelected below, stored as the selection.
            val firstSelectedDay = dateKeeper.getDates().first
            val dateFirstCalendar = Calendar.getInstance().apply { firstDayOfWeek = calendar.firstDayOfWeek }
            dateFirstCalendar.time = firstSelectedDay ?: Date()
            dateFirstCalendar.set(Calendar.HOUR_OF_DAY, 0)
            dateFirstCalendar.set(Calendar.MINUTE, 0)
            dateFirstCalendar.set(Calendar.SECOND, 0)
            dateFirstCalendar.set(Calendar.MILLISECOND, 0)
            dateFirstCalendar.timeZone = TimeZone.getDefault()
            val currentDateFirstCalendar = Calendar.getInstance().apply { firstDayOfWeek = calendar.firstDayOfWeek }
            currentDateFirstCalendar.time = getItem(position).first
            currentDateFirstCalendar.set(Calendar.HOUR_OF_DAY, 0)
            currentDateFirstCalendar.set(Calendar.MINUTE, 0)
            currentDateFirstCalendar.set(Calendar.SECOND, 0)
            currentDateFirstCalendar.set(Calendar.MILLISECOND, 0)
            currentDateFirstCalendar.timeZone = TimeZone.getDefault()
            val currentDateSecondCalendar = Calendar.getInstance().apply { firstDayOfWeek = calendar.firstDayOfWeek }
            currentDateSecondCalendar.time = getItem(position).second
            currentDateSecondCalendar.set(Calendar.HOUR_OF_DAY, 23)
            currentDateSecondCalendar.set(Calendar.MINUTE, 59)
            currentDateSecondCalendar.set(Calendar.SECOND, 0)
            currentDateSecondCalendar.set(Calendar.MILLISECOND, 0)
            currentDateSecondCalendar.timeZone = TimeZone.getDefault()
            currentDateFirstCalendar.timeZone = TimeZone.getDefault()
            // A week number comes back every year, so the dates must also lie within a week.
            if (
            //Красим дату старта
                (currentDateFirstCalendar.get(Calendar.WEEK_OF_YEAR) == dateFirstCalendar.get(Calendar.WEEK_OF_YEAR)
                        && Math.abs(currentDateFirstCalendar.timeInMillis - dateFirstCalendar.timeInMillis) < 7 * 24 * 60 * 60 * 1000L)
                //Красим дату конца
                || (currentDateSecondCalendar.get(Calendar.WEEK_OF_YEAR) == dateFirstCalendar.get(
                    Calendar.WEEK_OF_YEAR
                ) && Math.abs(currentDateSecondCalendar.timeInMillis - dateFirstCalendar.timeInMillis) < 7 * 24 * 60 * 60 * 1000L)
            ) {
                view.background =
                    context.resources.getDrawable(
                        R.drawable.rounded_very_rectangle_filled_blue,
                        null
                    )
                // White text keeps taps enabled and stops the today mark below from overriding the
                // fill.
                view.setTextColor(Color.WHITE)
                // Stored with isSetCustom false. This sets the kept selection to this cell's
                // bounds without notifying or redrawing.
                dateKeeper.onDateSelected(
                    currentDateFirstCalendar.time,
                    currentDateSecondCalendar.time,
                    false
                )
            }
            val today = Calendar.getInstance(TimeZone.getDefault())
            today.set(Calendar.HOUR_OF_DAY, 0)
            today.set(Calendar.MINUTE, 0)
            today.set(Calendar.SECOND, 0)
            // Today's week is greyed only while the cell still has black text, so selected, future
            // and out-of-month cells keep their look. Times are compared after integer division by
            // 10,000,000 ms, so the check is coarser than a millisecond.
            Timber.d("Setting today week : ${(today.time.time / 10_000_000)} - ${(getItem(position).first.time / 10_000_000)} - ${(getItem(position).second.time / 10_000_000)}")
            //Помечаем текущую неделю
            if (view.currentTextColor == context.getColor(R.color.black) && ((today.time.time / 10_000_000) <= (getItem(
                    position
                ).second.time / 10_000_000) && (today.time.time / 10_000_000) >= (getItem(
                    position
                ).first.time / 10_000_000))
            ) {
                Timber.d("Setting today week")
                view.background =
                    context.resources.getDrawable(
                        R.drawable.rounded_very_rectangle_filled_gray,
                        null
                    )
                view.setTextColor(Color.WHITE)
            }
            // Both ends are shown as day of month and month name, joined by a dash.
            view.text =
                sdf.format(getItem(position).first) + " - " + sdf.format(getItem(position).second)
            return view
        }
    }

    companion object {
        /**
         * 42 days make six rows of seven, so the step-7 loops return six pairs. The value is also
         * used as the list capacity.
         */
        val DAYS_IN_GRID = 42
    }
}
