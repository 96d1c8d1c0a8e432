/*
 * Shows a paged month calendar where the user taps a start day and an end day, draws the range
 * between them, and reports the finished pair through UpdateCustomData. A ViewPager2 holds at most
 * three 42-day grids (previous, centred and next month). Landing on an edge page rebuilds the
 * pages around the new centre month and snaps back to page 1. The centred month lives in
 * initialMonth and initialYear; moveLeft and moveRight step these and write them into the Calendar
 * that PeriodAdapter and GridAdapter also use. setWeekStart must run first, because it builds the
 * adapter; cells then read the selection back through getPeriod to choose their colours.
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
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

class CalendarPeriodView(context: Context, attr: AttributeSet) : LinearLayout(context,attr), DateSource, PeriodProcessor {

    /**
     * Selection ends in tap order, so firstDate may be later than secondDate; getDateInfo and
     * GridAdapter put them in order themselves.
     */
    private var firstDate : Date? = null
    private var secondDate :Date? = null

    /**
     * Kept as one instance so setTodayViaMove can unregister it and register it again around its
     * own page changes.
     */
    private val swipeListener : SwipePeriodListener = SwipePeriodListener()

    private var weekStart : WeekStart? = null

    private var updateCustomData: UpdateCustomData? = null

    /**
     * Cursor used to build grids. GridAdapter also sets its time while drawing cells, so moveLeft
     * and moveRight set day, month and year again on every call instead of trusting its current
     * date.
     */
    private val calendar: Calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.UK)

    /**
     * How many months the centred page is behind the month shown at start: +1 for each step back,
     * -1 for each step forward.
     */
    private var startOffset = 0

    /**
     * Set by fillUI to the start of the current day; setToday selects it.
     */
    private var today = Date()
    /**
     * Zero-based month and its year for the centred page; this is the real position, and each move
     * writes it back into calendar.
     */
    private var initialMonth = 0
    private var initialYear = 0

    val sdf = SimpleDateFormat("LLLL yyyy", context.getLocale())
    private val layoutInflater: LayoutInflater
    private val buttonLeft: ImageView
    private val buttonRight: ImageView
    private val headerMonthYear: TextView
    private val periodPager: ViewPager2
    private val weekDaysFrame: LinearLayout

    /**
     * After init the child views exist, but the pager has no adapter until setWeekStart calls
     * fillUI.
     */
    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate( R.layout.calendar_period,this)

        buttonLeft = findViewById(R.id.calendar_period_button_left)
        buttonRight = findViewById(R.id.calendar_period_button_right)
        headerMonthYear = findViewById(R.id.calendar_period_header)
        periodPager = findViewById(R.id.calendar_period_pager)
        weekDaysFrame = findViewById(R.id.calendar_period_weekdays)



    }

    /**
     * Selects today; if the user has paged back, the pages are first rebuilt around the current
     * month.
     */
    private fun setToday() {
        if(startOffset > 0){
            setTodayViaMove()
        } else {
            setDate(today)
        }
    }

    private fun setTodayViaMove() {
        // Detached so the rebuild's page changes don't run the swipe handling and shift the months
        // a second time.
        periodPager.unregisterOnPageChangeCallback(swipeListener)
        periodPager.post {
            // Each moveRight steps one month forward, undoing one of the startOffset steps back.
            for(x in 0 until startOffset)
                moveRight()

            startOffset = 0
    
            // Builds the previous, current and next grids, which leaves the cursor on next; the
            // moveLeft after it puts the centre back on the current month.
            val newDays = arrayListOf(moveLeft(),moveRight(),moveRight())
            moveLeft()
            // As after a swipe, the next month gets a page only once its grid has begun.
            if(newDays[2][0] >= Date()) newDays.removeAt(2)
            (periodPager.adapter as PeriodAdapter).setData(newDays)


            headerMonthYear.setText(sdf.format(calendar.time).capitalize())
            periodPager.registerOnPageChangeCallback(swipeListener)
        }
        
        // Runs before the posted block, so the selection changes at once.
        setDate(today)
    }

    /**
     * Builds the first pages around the current month. Grid dates take calendar's zeroed time of
     * day, so every cell sits at local midnight with zero milliseconds, which the second-level
     * comparisons in GridAdapter depend on.
     */
    private fun fillUI() {

        calendar.set(Calendar.HOUR_OF_DAY,0)
        calendar.set(Calendar.MINUTE,0)
        calendar.set(Calendar.SECOND,0)
        today = calendar.time

        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MILLISECOND, 0)
        headerMonthYear.text = sdf.format(calendar.time).capitalize()

        // Same previous/current/next pattern. PeriodAdapter keeps only the first two, because the
        // month after the current one lies ahead, so the right caret starts gray.
        val initialList = arrayListOf(moveLeft(),moveRight(),moveRight())
        moveLeft()
        val periodAdapter = PeriodAdapter(initialList[0],initialList[1],initialList[2],context,calendar,periodPager,this)
        periodPager.adapter = periodAdapter
        periodPager.setCurrentItem(1,false)
        buttonRight.setImageResource(R.drawable.ic_caret_right_gray)

        periodPager.registerOnPageChangeCallback(swipeListener)
    }

    /**
     * Steps the centred month back by one and returns its 42-day grid, which starts on the week
     * start on or before the 1st. At January (0) the month is set to 12 and the year lowered, so
     * the decrement below gives December (11) of the year before.
     */
    private fun moveLeft() : ArrayList<Date> {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        if(initialMonth == 0){
            initialMonth = 12
            calendar.set(Calendar.YEAR, --initialYear)
        }
        
        val currentCalendar = ArrayList<Date>(DAYS_IN_GRID)

        calendar.set(Calendar.MONTH,--initialMonth)
        calendar.set(Calendar.YEAR,initialYear)

        // days between the first day of the week and the first day of the month
        val weekDay = if(calendar[Calendar.DAY_OF_WEEK] >= calendar.firstDayOfWeek)
            calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek
        else
            calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek + 7

        // Example: a month starting on Sunday (1) with Monday (2) as week start gives 1 - 2 + 7 =
        // 6 leading days from the month before.
        calendar.add(Calendar.DAY_OF_MONTH, -weekDay)

        (1..DAYS_IN_GRID).forEach { _ ->
            currentCalendar.add(calendar.getTime())
            calendar.add(Calendar.DAY_OF_MONTH,1)
        }

        calendar.set(Calendar.MONTH,initialMonth)
        calendar.set(Calendar.YEAR,initialYear)
        // Parks the cursor mid-month so the header format shows the centred month; the next move
        // starts again from day 1.
        calendar.set(Calendar.DAY_OF_MONTH, 15)
        return currentCalendar
    }

    /**
     * Mirror of moveLeft: steps forward, and December (11) wraps to -1 so the increment below
     * gives January of the next year.
     */
    private fun moveRight() : ArrayList<Date> {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        if(initialMonth == 11){
            initialMonth = -1
            calendar.set(Calendar.YEAR, ++initialYear)
        }
        val currentCalendar = ArrayList<Date>(DAYS_IN_GRID)
        calendar.set(Calendar.MONTH,++initialMonth)
        calendar.set(Calendar.YEAR,initialYear)

        // days between the first day of the week and the first day of the month
        val weekDay = if(calendar[Calendar.DAY_OF_WEEK] >= calendar.firstDayOfWeek)
            calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek
        else
            calendar[Calendar.DAY_OF_WEEK] - calendar.firstDayOfWeek + 7

        calendar.add(Calendar.DAY_OF_MONTH, -weekDay)

        (1..DAYS_IN_GRID).forEach { _ ->
            currentCalendar.add(calendar.getTime())

            calendar.add(Calendar.DAY_OF_MONTH,1)
        }
        calendar.set(Calendar.MONTH,initialMonth)
        calendar.set(Calendar.YEAR,initialYear)
        calendar.set(Calendar.DAY_OF_MONTH, 15)
        return currentCalendar
    }

    /**
     * Puts the two taps in order so the start comes before the end. Returns null until both are
     * set; equal dates take the else branch and give the same pair.
     */
    override fun getDateInfo(): DateInfo? {
        val (begin,end) = getPeriod()
        return if(begin != null && end != null) {
            if(begin < end)
                DateInfo(begin,end,CalendarDialogActivity.Range.NONE)
            else
                DateInfo(end,begin,CalendarDialogActivity.Range.NONE)
        } else null
    }

    /**
     * Sets both ends from outside and redraws; a null argument clears the selection.
     */
    fun setSelectedDate(day : DateInfo?){
        firstDate = day?.start
        secondDate = day?.end
        periodPager.adapter?.notifyDataSetChanged()
    }


    override fun getPeriod(): Pair<Date?, Date?> {
        return Pair(firstDate,secondDate)
    }


    /**
     * Three-state tap cycle. An empty selection takes the date as firstDate. A complete pair
     * starts over with the date as the new firstDate. A pending firstDate gets its second end, and
     * only this step notifies updateCustomData. If only secondDate is set (possible through
     * setSelectedDate), the call changes nothing.
     */
    override fun setDate(date: Date) {

        Timber.d("Incoming date: ${date}")

        if(firstDate == null && secondDate == null){
            firstDate = date
            periodPager.adapter?.notifyDataSetChanged()
            return
        }

        if(firstDate != null && secondDate != null){
            firstDate = date
            secondDate = null
            periodPager.adapter?.notifyDataSetChanged()
            return
        }

        if(firstDate != null && secondDate == null){
            secondDate = date
            // Passed in tap order, which may put the end before the start.
            updateCustomData?.setCustomDateInfo(DateInfo(firstDate!!,secondDate!!,CalendarDialogActivity.Range.NONE))
            periodPager.adapter?.notifyDataSetChanged()
            return
        }

    }

    fun setUpdateDataInterface(updateCustomData: UpdateCustomData){
        this.updateCustomData = updateCustomData

    }

    /**
     * Must come before any other use. It fixes the week start, anchors the centred month to the
     * calendar's current month, wires the buttons, writes the weekday labels and builds the pager
     * through fillUI. Each call builds a new adapter.
     */
    fun setWeekStart(weekStart: WeekStart){
        this.weekStart = weekStart
        when (weekStart) {
            WeekStart.MONDAY -> calendar.firstDayOfWeek = Calendar.MONDAY
            WeekStart.SATURDAY -> calendar.firstDayOfWeek = Calendar.SATURDAY
            WeekStart.FRIDAY -> calendar.firstDayOfWeek = Calendar.FRIDAY
            WeekStart.SUNDAY -> calendar.firstDayOfWeek = Calendar.SUNDAY
        }

        initialMonth = calendar.get(Calendar.MONTH)
        initialYear = calendar.get(Calendar.YEAR)

        val directionListener = DirectionListener()
        buttonLeft.setOnClickListener(directionListener)
        buttonRight.setOnClickListener(directionListener)
        // Index in weekDays of the first label. Short weekday arrays hold an empty slot at 0 and
        // Sunday to Saturday at 1 to 7, so Calendar's day constants index them directly; a Sunday
        // start reads 1 to 7 unchanged.
        var shortDayDisplacement = calendar.firstDayOfWeek
        var weekDays =
            if("world" == "ru" &&
                !resources.configuration.locales.get(0).toLanguageTag().contains("ru") &&
                !resources.configuration.locales.get(0).toLanguageTag().contains("uk") &&
                !resources.configuration.locales.get(0).toLanguageTag().contains("pl")   )
                DateFormatSymbols.getInstance(Locale("ru", "RU")).shortWeekdays
            else
                DateFormatSymbols.getInstance().shortWeekdays

        when (calendar.firstDayOfWeek) {
            Calendar.MONDAY -> {
                // Monday start: adding Sunday at index 8 lets the labels read 2 to 8, Monday to
                // Sunday.
                weekDays = weekDays.plus(weekDays[1])
            }
            Calendar.FRIDAY -> {
                // Friday start: rewrites the array to Friday, Saturday, then Sunday to Thursday at
                // 0 to 6, and reads from 0.
                val temp = weekDays.clone()
                weekDays[0] = temp[Calendar.FRIDAY]
                weekDays[1] = temp[Calendar.SATURDAY]
                weekDays[7] = ""
                weekDays[2] = temp[1]
                weekDays[3] = temp[2]
                weekDays[4] = temp[3]
                weekDays[5] = temp[4]
                weekDays[6] = temp[5]
                shortDayDisplacement = 0
            }
            Calendar.SATURDAY -> {
                // Saturday start: copies Saturday into the empty slot 0, so reading 0 to 6 gives
                // Saturday to Friday.
                weekDays[0] = weekDays[7]
                shortDayDisplacement = 0
            }
        }

        var i = shortDayDisplacement
        // One label per child of weekDaysFrame, in order; i moves one index per child from
        // shortDayDisplacement.
        weekDaysFrame.children.forEach {
            val tv = it as TextView
            var currentDay = weekDays[i]
            if (currentDay.isNotEmpty()) {
                // Uppercases only the first character, for example "mon" becomes "Mon", and keeps
                // the rest as the locale gives it.
                currentDay = currentDay[0].run { if (isLowerCase()) titlecase(Locale.getDefault()) else toString() } + currentDay.substring(
                    1
                )
            }
            tv.text = currentDay
            i++
        }

        fillUI()
    }
    


    /**
     * The buttons animate the pager to an edge page, and selecting that page runs the same rebuild
     * as a swipe. ViewPager2 clamps the target to the last page, so with only two pages the right
     * button does not move.
     */
    private inner class DirectionListener : OnClickListener {

        override fun onClick(v: View?) {
            when (v?.getId()) {
                R.id.calendar_period_button_left -> periodPager.setCurrentItem(0, true)
                R.id.calendar_period_button_right -> periodPager.setCurrentItem(2, true)
            }
        }
    }

    /**
     * Turns landing on an edge page into a one-month shift: the pages are rebuilt around the new
     * centre, and setData brings the pager back to page 1. The work is posted so it runs after the
     * current page change has finished.
     */
    inner class SwipePeriodListener : ViewPager2.OnPageChangeCallback(){

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            if(position == 0){
               startOffset += 1
                periodPager.post {
                    // Steps the centre one month back before building the three grids around it;
                    // the moveLeft after them undoes the last moveRight.
                    moveLeft()
    
                    val newDays = arrayListOf(moveLeft(),moveRight(),moveRight())
                    moveLeft()
                    (periodPager.adapter as PeriodAdapter).setData(newDays)
    
                    headerMonthYear.text = sdf.format(calendar.time).capitalize()
                    // A later month now exists, so the right caret becomes active.
                    buttonRight.setImageResource(R.drawable.ic_caret_right)
                }
            }
            if(position == 2){
                startOffset -= 1
                periodPager.post {
                    // Steps the centre forward; the rebuild runs only if that month's grid starts
                    // before now.
                    if(moveRight()[0] < Date()) {
            
                        // The old centre and the new centre.
                        val newDays = arrayListOf(moveLeft(),moveRight())
            
                        val newRight = moveRight()//New right
            
                        // Example: with today on 30 January and a Monday week start, February's
                        // grid starts on Monday 29 January, so February gets a page.
                        if(newRight[0] < Date())
                            newDays.add(newRight)
                        
                        moveLeft()
                        (periodPager.adapter as PeriodAdapter).setData(newDays)
                        headerMonthYear.text = sdf.format(calendar.time).capitalize()
                    }
                }
            }
            // After setData brings the pager back to page 1, having two pages means no later month
            // exists, so the right caret turns gray.
            if(position == 1 && periodPager.adapter != null && periodPager.adapter!!.itemCount == 2){
                    buttonRight.setImageResource(R.drawable.ic_caret_right_gray)
            }
        }
    }


    /**
     * Pager adapter over a list of month grids. daysQueue starts with only leftCalendar and
     * middleCalendar, so the pager begins with two pages.
     */
    class PeriodAdapter(private val leftCalendar: ArrayList<Date>, private val middleCalendar: ArrayList<Date>, private val rightCalendar: ArrayList<Date>, private val context : Context, private val calendar: Calendar, private val recycler : ViewPager2, private val upperUpdater : PeriodProcessor) : RecyclerView.Adapter<PeriodAdapter.PeriodHolder>() {

        private val daysQueue = ArrayList<ArrayList<Date>>()

        fun setData(dates: java.util.ArrayList<java.util.ArrayList<Date>>) {
            dates.forEach { days ->
                Log.d("Calendar","Added Days: ${days}")
            }
            // Pages are matched by the first date of their grid, so a shift keeps the pages whose
            // month stays and only inserts or removes edge pages. The diff is computed before
            // daysQueue is replaced.
            val diff = PeriodDiffUtil(daysQueue,dates)
            val diffRes = DiffUtil.calculateDiff(diff)
            daysQueue.clear()
            daysQueue.addAll(dates)
            diffRes.dispatchUpdatesTo(this)
            // Posted so the pager moves back to the centre after the diff updates are applied;
            // this also fires onPageSelected(1).
            recycler.post {
                recycler.setCurrentItem(1)
            }
        }

        init {
            daysQueue.add(leftCalendar)
            daysQueue.add(middleCalendar)
            daysQueue.forEach { days ->
                Log.d("Calendar","Initial Days: ${days}")
            }

        }

        class PeriodHolder(daysView: View) : RecyclerView.ViewHolder(daysView){
            val gridView  = daysView.findViewById<GridView>(R.id.calendar_grid_period)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeriodHolder {
            val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.grid_layout_period,parent,false)
            


            return PeriodHolder(view)
        }

        /**
         * A grid's existing GridAdapter is reused and given the new days; the newly built one is
         * installed only on a grid that has no adapter yet.
         */
        override fun onBindViewHolder(holder: PeriodHolder, position: Int) {
            val gridAdapter = GridAdapter(context,R.layout.cell_layout_period,calendar, upperUpdater)
            gridAdapter.setData(daysQueue.get(position))
             if(holder.gridView.adapter != null){
                val pastGridAdapter = holder.gridView.adapter as GridAdapter
                pastGridAdapter.setData(daysQueue[position])
             } else {
                 holder.gridView.adapter = gridAdapter
             }

            holder.gridView.requestFocus()


        }

        override fun getItemCount(): Int {

            return daysQueue.size
        }

    }

    /**
     * Both identity and content are the grid's first timestamp, so a matched page is never
     * reported as changed.
     */
    class PeriodDiffUtil(private val oldList: ArrayList<java.util.ArrayList<Date>>,
                         private val newList: ArrayList<java.util.ArrayList<Date>>) : DiffUtil.Callback() {

        enum class PayloadKey {
            VALUE
        }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition][0]
            val newItem = newList[newItemPosition][0]
            return oldItem.time == newItem.time
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition][0]
            val newItem = newList[newItemPosition][0]
            return oldItem.time == newItem.time
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return listOf(PayloadKey.VALUE)
        }
    }

    /**
     * Draws one month grid into day cells. Days of the centred month that are not in the future
     * show in black and can be tapped; other days are gray or transparent, and the selection and
     * today are painted on top.
     */
    class GridAdapter(context: Context, private val viewRes : Int, private val calendar: Calendar, private val upperUpdater : PeriodProcessor) : ArrayAdapter<Date?>(context,viewRes) {

        /**
         * The 1st of the month being drawn, found while cells are drawn; setData resets it.
         */
        private var month: Date? = null
        private var data = ArrayList<Date>()

        /**
         * Replaces the days without notifying the GridView.
         */
        fun setData(newData : ArrayList<Date>){
            month = null
            data = newData
        }

        override fun getItem(position: Int): Date {
            return data[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cell = if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(viewRes,parent, false) as TextView
            } else convertView as TextView


            // Only black cells (past days in the month) and white cells (already marked) respond.
            // The tapped cell turns blue at once, and setDate's notifyDataSetChanged then repaints
            // the grids from the new period.
            cell.setOnClickListener {
                Timber.d("Setting date from calendar: ${getItem(position)}")
                val tvItem = it as TextView
                if(tvItem.currentTextColor == context.getColor(R.color.black) ||
                        tvItem.currentTextColor == Color.WHITE){
                    upperUpdater.setDate(getItem(position))
                    cell.setBackgroundResource(R.drawable.selected_round_blue)
                    cell.setTextColor(Color.WHITE)
                }
            }

            calendar.time = getItem(position)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Toggles month as cells are drawn in position order. The first 1st seen (the centred
            // month's, since the grid starts at most six days earlier) sets it, and the next 1st
            // clears it. Example: a February grid starting Monday 27 January sets month at 1
            // February and clears it at 1 March.
            if (day == 1 && calendar.getTime() != month)
                month = if (month != null) null else
                    calendar.getTime()

            cell.text = calendar.get(Calendar.DAY_OF_MONTH).toString()
            // Future days turn gray; days outside the month are overwritten below.
            if(calendar.time.after(Date())){
                cell.setTextColor(Color.GRAY)
            }

            val itemMonth = calendar[Calendar.MONTH]

            if(month != null && itemMonth == month!!.month){
                if(calendar.time.after(Date())){
                    cell.setTextColor(Color.GRAY)
                } else {
                    cell.setTextColor(context.getColor(R.color.black))
                }
            } else {
                // Transparent text hides days outside the month, and that also leaves them out of
                // the selection painting and the tap check.
                cell.setTextColor(Color.TRANSPARENT)
            }

            // Clears any background left on a recycled cell.
            cell.background = null

            val first = upperUpdater.getPeriod().first
            val second = upperUpdater.getPeriod().second

            // Range painting: days strictly between the ends get the gray band (the +1 leaves out
            // the start itself), the earlier end gets the left cap and the later end the right
            // cap, in either tap order. Ends are compared in whole seconds.
            if(first != null && second != null && cell.currentTextColor == context.getColor(R.color.black)) {
                Timber.d("Comparing ${getItem(position).time} with ${first.time} & ${second.time}")
                if (first < second) {

                    if(first.time + 1 <= getItem(position).time && getItem(position).time < second.time) {
                        cell.setBackground(context.resources.getDrawable(R.drawable.selected_rect_gray, null))
                        cell.setTextColor(Color.WHITE)
                    }

                    if(getItem(position).time / 1000 == first.time / 1000){
                        cell.setBackground(context.resources.getDrawable(R.drawable.ic_left_curved,null))
                        cell.setTextColor(Color.WHITE)
                    }

                    if(getItem(position).time / 1000 == second.time / 1000){
                        cell.setBackground(context.resources.getDrawable(R.drawable.ic_right_curved,null))
                        cell.setTextColor(Color.WHITE)
                    }
                } else {
                    if(second.time + 1 <= getItem(position).time && getItem(position).time < first.time) {
                        cell.setBackground(context.resources.getDrawable(R.drawable.selected_rect_gray, null))
                        cell.setTextColor(Color.WHITE)
                    }

                    if(getItem(position).time / 1000 == first.time / 1000){
                        cell.setBackground(context.resources.getDrawable(R.drawable.ic_right_curved,null))
                        cell.setTextColor(Color.WHITE)
                    }

                    if(getItem(position).time / 1000 == second.time / 1000){
                        cell.setBackground(context.resources.getDrawable(R.drawable.ic_left_curved,null))
                        cell.setTextColor(Color.WHITE)
                    }
                }
            }

            // A single pending end, or both ends on the same day, gets a round blue mark; when
            // first equals second the black check is skipped.
            if((first != null && second == null && cell.currentTextColor == context.getColor(R.color.black))
                    || (first != null && first == second)){
                if(getItem(position).time / 1000 == first!!.time / 1000){
                    cell.setBackground(context.resources.getDrawable(R.drawable.selected_round_blue,null))
                    cell.setTextColor(Color.WHITE)
                }
            }


            // Today at midnight with its milliseconds left as they are; dividing by 1000 below
            // drops them, so it matches a grid date. Today gets the gray mark only if no selection
            // has already turned its text white.
            val todayCalendar = Calendar.getInstance(TimeZone.getDefault())
            todayCalendar[Calendar.HOUR_OF_DAY] = 0
            todayCalendar[Calendar.MINUTE] = 0
            todayCalendar[Calendar.SECOND] = 0

            if(cell.currentTextColor == context.getColor(R.color.black) && todayCalendar.time.time / 1000 == getItem(position).time / 1000){
                Timber.d("Setting today")
                cell.setBackground(context.resources.getDrawable(R.drawable.selected_round_gray,null))
                cell.setTextColor(Color.WHITE)
            }


            return cell
        }

        override fun getCount():Int {
            return data.size
        }
    }

    companion object {
        /**
         * Six weeks of seven days covers any month, since at most six leading days plus 31 days is
         * 37.
         */
        val DAYS_IN_GRID = 42
    }
}
