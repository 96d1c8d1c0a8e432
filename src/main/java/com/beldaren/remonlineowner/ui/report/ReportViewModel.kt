/*
 * Keeps a sliding window of up to five report periods for a paged report screen. Each period has a
 * report LiveData, a loading flag and a position LiveData, held in four parallel lists at the same
 * index. At creation the window is built around the period stored in FilterUseCase, or today as a
 * one-day range, with that period at index 2 and neighbours on each side. As the user pages,
 * setCurrentPosition extends the edge being approached through addLeft or addRight, which trim the
 * far end back to five and repost every page's index. loadReport sends one page's period with the
 * current report filter to the repository, which fills that page's LiveData.
 */
package com.beldaren.remonlineowner.ui.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.enums.TimeFormat
import com.beldaren.remonlineowner.extentions.startDay
import com.beldaren.remonlineowner.extentions.toStringISO
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity.Range
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Presents and manages reports fragment position & its state
 * @property [repository] IRepository
 * @property [calendarTriggerLiveData] MutableLiveData<Boolean>
 * @property [datesArray] ArrayList<Pair<Long, Long>>
 * @property [loadingStatus] ArrayList<MutableLiveData<Boolean>>
 * @property [reportData] ArrayList<MutableLiveData<ApiResponse<ReportsResponse>>>
 * @property [reportFilterLiveData] LiveData<OrderFilterEntity>
 * @property [currentDateInfo] DateInfo?
 * @property [filterUseCase] FilterUseCase
 */
class ReportViewModel @Inject constructor(
    internal val repository: IRepository,
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    /**
     * The period the window is built around; it is assigned in setDefaultDate during init, so it
     * is set before any public method can run.
     */
    private lateinit var dateInfo: DateInfo
    /**
     * The period last applied from a page by setFilterDateRange, or set directly by
     * setCurrentDateInfo; it can differ from dateInfo, which changes only through init or
     * setDateInfo.
     */
    private var currentDateInfo: DateInfo? = null

    /**
     * Calendar trigger
     */
    private val calendarTriggerLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Step in milliseconds between neighbouring non-month periods: one day for DAY and seven days
     * for every other range; setInitialValues sets it.
     */
    private var increment: Long = 0

    /**
     * Index of the middle page in the five-slot window; setCurrentPosition compares against it,
     * and getFilterActiveLiveData is the only place that assigns it, always to 2.
     */
    private var currentPosition: Int = 2

    /**
     * -1 means nothing has been saved yet; setCurrentPosition saves every position it receives.
     */
    private var savedPosition: Int = -1

    /**
     * Each entry is (start, end) in epoch milliseconds with an inclusive end, e.g. a day starting
     * at S ends at S + 86,399,999. addLeft and addRight keep this list and the three below the
     * same length and aligned by index.
     */
    internal val datesArray = ArrayList<Pair<Long, Long>>()
    internal val loadingStatus: ArrayList<MutableLiveData<Boolean>> = ArrayList()
    internal val reportData: ArrayList<MutableLiveData<ApiResponse<ReportsResponse>>> = ArrayList()
    /**
     * Each entry holds its page's current index in the window and is reposted after every insert,
     * so a page can see that it moved.
     */
    private val positionsArray = ArrayList<MutableLiveData<Int>>()

    /**
     * Returns filter data
     */
    private val reportFilterLiveData: LiveData<OrderFilterEntity> = filterUseCase.getReportFilterLiveData()

    /**
     * This block must stay below the property declarations. Kotlin runs initializers in source
     * order, and setDefaultDate fills the four lists, which would still be null if this block
     * moved above them.
     */
    init {
        setDefaultDate()
        Timber.e("Initial report: $reportData")
    }

    /**
     * Saves fragment position to restore value
     * @param pos Int
     */
    fun savePosition(pos: Int) {
        savedPosition = pos

    }

    /**
     * Returns saved fragment position
     */
    fun restorePosition(): Int {
        return savedPosition
    }

    /**
     * Sets default date for initial report load
     */
    private fun setDefaultDate() {
        // A period saved in the filter takes precedence; only when none exists is today used and
        // written back, so the filter and the view model start with the same period.
        var info: DateInfo? = filterUseCase.getFilterDateInfo()
        if (info == null) {
            info = DateInfo(
                    start = Date(Calendar.getInstance().startDay()),
                    end = Date(Calendar.getInstance().startDay()),
                    range = Range.DAY
            )
            filterUseCase.setDateRange(info)
        }
        dateInfo = info
        currentDateInfo = info

        setDefaults()
    }

    /**
     * Sets date range from current fragment position
     * @param [position] Int
     */
    fun setFilterDateRange(position: Int) {
        // This reverses the end extension done in setInitialValues: end - 86,400,000 + 1 turns S +
        // 86,399,999 back into S, the start of the period's last day. The range is kept from
        // dateInfo, and the value is then read back from the filter instead of using newInfo
        // directly.
        val newInfo = DateInfo(
                Date(datesArray[position].first),
                Date(datesArray[position].second - (24 * 60 * 60 * 1000) + 1),
                getDateInfo().range
        )
        filterUseCase.setDateRange(newInfo)
        currentDateInfo = filterUseCase.getFilterDateInfo()
    }

    /**
     * Replaces currentDateInfo without touching the filter or the window.
     */
    fun setCurrentDateInfo(dateInfo: DateInfo?) {
        this.currentDateInfo = dateInfo
    }


    /**
     * Returns LiveData to propagate calendar about new date range
     * @return [MutableLiveData]<[Boolean]> calendarTriggerLiveData
     */
    fun getCalendarTrigger(): MutableLiveData<Boolean> {
        return calendarTriggerLiveData
    }

    fun getReportFilterLiveData(): LiveData<OrderFilterEntity> = reportFilterLiveData


    private fun setDefaults() {
        clear()
        setInitialValues()
    }


    fun setDateInfo(info: DateInfo?) {
        if (info != null) {
            // The filter is written only when start, end or range differ, so passing back a period
            // equal to dateInfo causes no second write.
            if (!(this.dateInfo.start == info.start
                            && this.dateInfo.end == info.end
                            && this.dateInfo.range == info.range))
                this.filterUseCase.setDateRange(info)
            dateInfo = info

            // The window is rebuilt only when it is empty, so a new period reaches the pages only
            // after clearReportData; otherwise only dateInfo changes.
            if (datesArray.isEmpty())
                setInitialValues()

        }
    }

    fun getDateInfo(): DateInfo {
        return this.dateInfo
    }

    fun getCurrentDateInfo(): DateInfo? {
        return this.currentDateInfo
    }

    fun getFilterDateInfo(): DateInfo? {
        return this.filterUseCase.getFilterDateInfo()
    }

    fun setIncrement(inc: Long) {
        this.increment = inc
    }

    /**
     * Clears all contents in datesArray, loadingStatus, reportData, positionsArray
     */
    fun clearReportData() {
        // All four lists are emptied together to keep them aligned; the next setDateInfo call then
        // rebuilds the window.
        this.datesArray.clear()
        this.loadingStatus.clear()
        this.reportData.clear()
        this.positionsArray.clear()
    }

    fun getCurrentPosition(): Int {
        return this.currentPosition
    }

    /**
     * Receives the page the pager landed on, as a window index 0..4. Pages 3 and 4 append one
     * period and return the result of addRight, which is false when that period would start in the
     * future. Pages 1 and 0 prepend one and two periods and return true. Page 2, while it is the
     * current position, returns false. Each added period can push one out of the opposite end, so
     * the window never exceeds five.
     */
    fun setCurrentPosition(position: Int): Boolean {
        val instance = Calendar.getInstance()
        savePosition(position)
        // A NONE range has a single fixed period, so there is nothing to extend.
        if (dateInfo.range == Range.NONE) {
            return true
        }
        // need to add date to the right side
        return if (position == 3) {
            Timber.d("DatesArray: $datesArray")
            if (dateInfo.range == Range.MONTH) {
                // The midpoint of the last period falls inside its month, so moving it one month
                // forward and taking that month's edges gives the next calendar month. For
                // example, March 1–31 has a midpoint near March 16, which gives April 1
                // 00:00:00.000 to April 30 23:59:59.999.
                val date = Date((datesArray.last().first + (datesArray.last().second - datesArray.last().first) / 2))
                instance.time = date
                instance.add(Calendar.MONTH, 1)
                val dates = getMonthEdges(instance)

                addRight(dates)
            } else {
                // Day and week periods shift by the fixed increment, e.g. 86,400,000 ms for a DAY
                // window.
                val dates = Pair((datesArray.last().first + increment), (datesArray.last().second + increment))
                addRight(dates)
            }
        }

        else if (position == 4) {
            if (dateInfo.range == Range.MONTH) {
                val date = Date((datesArray.last().first + (datesArray.last().second - datesArray.last().first) / 2))
                instance.time = date
                instance.get(Calendar.MONTH)
                instance.add(Calendar.MONTH, 1)
                val dates = getMonthEdges(instance)

                addRight(dates)

            } else {
                val dates = Pair((datesArray.last().first + increment), (datesArray.last().second + increment))
                addRight(dates)
            }
        } else {
            // Periods are added on the left only when the landed page differs from the current
            // one.
            if (currentPosition != position) {
                // need to add to left side
                if (position == 1) {

                    if (dateInfo.range == Range.MONTH) {
                        val date = Date((datesArray.first().first + (datesArray.first().second - datesArray.first().first) / 2))
                        instance.time = date
                        instance.get(Calendar.MONTH)
                        instance.add(Calendar.MONTH, -1)
                        val dates = getMonthEdges(instance)
                        addLeft(dates)
                    } else {
                        val dates = Pair((datesArray.first().first - increment), (datesArray.first().second - increment))

                        addLeft(dates)
                    }
                    true

                }
                // need to add two adjacent dates
                else if (position == 0) {

                    // Page 0 is two steps from the middle, so two periods are prepended. The
                    // second block reads datesArray.first() again, so it steps back from the
                    // period just added.
                    if (dateInfo.range == Range.MONTH) {
                        val date = Date((datesArray.first().first + (datesArray.first().second - datesArray.first().first) / 2))
                        instance.time = date
                        instance.get(Calendar.MONTH)
                        instance.add(Calendar.MONTH, -1)
                        val dates = getMonthEdges(instance)
                        addLeft(dates)
                    } else {
                        val dates = Pair((datesArray.first().first - increment), (datesArray.first().second - increment))

                        addLeft(dates)
                    }
                    if (dateInfo.range == Range.MONTH) {
                        val date = Date((datesArray.first().first + (datesArray.first().second - datesArray.first().first) / 2))
                        instance.time = date
                        instance.get(Calendar.MONTH)
                        instance.add(Calendar.MONTH, -1)
                        val dates = getMonthEdges(instance)
                        addLeft(dates)
                    } else {
                        val dates = Pair((datesArray.first().first - increment), (datesArray.first().second - increment))

                        addLeft(dates)
                    }
                    true

                } else false
            } else false
        }
    }

    /**
     * Sets initial values
     */
    private fun setInitialValues() {
        Timber.d("Period : ${this.dateInfo.start.time} - ${this.dateInfo.end.time}")
        val start = dateInfo.start.time
        // Stored end dates are extended to the last millisecond of their day: end + 86,400,000 -
        // 1.
        val end = dateInfo.end.time + (24 * 60 * 60 * 1000) - 1
        Timber.d("Setting end date: $end")

        Timber.d("Period after: $start - $end")
        // MONTH also gets the weekly value here, but month periods come from calendar months and
        // do not use the increment.
        val inc = if (dateInfo.range == Range.DAY)
            (1 * 24 * 60 * 60 * 1000).toLong()
        else
            (7 * 24 * 60 * 60 * 1000).toLong()

        this.clear()

        setIncrement(inc)

        // Builds five months: two before, the month containing the midpoint, and two after. For
        // example, a March range gives January through May, and addRight refuses any month that
        // starts after now.
        if (dateInfo.range == Range.MONTH) {

            val instance = Calendar.getInstance()
            val date = Date((start + (end - start) / 2))
            instance.time = date
            instance.get(Calendar.MONTH)
            instance.add(Calendar.MONTH, -2)
            var dates = getMonthEdges(instance)
            this.addRight(dates)

            // The calendar is reset to the midpoint before each step because getMonthEdges leaves
            // it on the last day of the month it computed.
            instance.time = date
            instance.get(Calendar.MONTH)
            instance.add(Calendar.MONTH, -1)
            dates = getMonthEdges(instance)
            this.addRight(dates)

            instance.time = date
            dates = getMonthEdges(instance)
            this.addRight(dates)

            instance.time = date
            instance.get(Calendar.MONTH)
            instance.add(Calendar.MONTH, 1)
            dates = getMonthEdges(instance)
            this.addRight(dates)

            instance.time = date
            instance.get(Calendar.MONTH)
            instance.add(Calendar.MONTH, 2)
            dates = getMonthEdges(instance)
            this.addRight(dates)

        } else if (dateInfo.range == Range.NONE) {
            // A NONE range becomes one fixed period with no neighbours.
            val dates = Pair(start, end)
            this.addRight(dates)
        } else {

            // Five periods centred on the chosen one are added left to right, so the chosen period
            // lands at index 2. For a DAY range starting at S, the first entry starts at S -
            // 172,800,000. Future periods after the chosen one are refused, which only shortens
            // the right side.
            var dates = Pair((start - 2 * inc), (end - 2 * inc))
            this.addRight(dates)

            dates = Pair((start - inc), (end - inc))
            this.addRight(dates)

            dates = Pair(start, end)
            this.addRight(dates)

            dates = Pair((start + inc), (end + inc))
            this.addRight(dates)


            dates = Pair((start + 2 * inc), (end + 2 * inc))
            this.addRight(dates)
        }

    }

    /**
     * Returns start and end of month
     * @param [calendar] Calendar
     * @return [Pair]<[Long], [Long]>
     */
    private fun getMonthEdges(calendar: Calendar): Pair<Long, Long> {

        // The passed calendar is changed: first to the first millisecond of its month, then to the
        // last millisecond of its last day, so callers must reset it before using it again.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val min = calendar.time
        // getActualMaximum gives the real month length, e.g. 28 or 29 for February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE))

        Timber.d("Actual max: ${calendar.getActualMaximum(Calendar.DATE)}")
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val max = calendar.time


        return Pair(min.time, max.time)
    }

    /**
     * Adds dates to dates array, position array, loading status, current data
     * @param date Pair<Long, Long>
     */
    fun addLeft(date: Pair<Long, Long>) {
        // Unlike addRight, no future-date check is made here. Inserting at index 0 moves every
        // existing page's index up by one.
        loadingStatus.add(0, MutableLiveData(false))
        reportData.add(0, MutableLiveData(null))
        datesArray.add(0, date)
        positionsArray.add(0, MutableLiveData(0))
        // Past five entries, the rightmost entry is dropped from all four lists.
        if (datesArray.size > 5) {


            loadingStatus.removeLast()
            reportData.removeLast()
            datesArray.removeLast()
            positionsArray.removeLast()
        }

        // postValue delivers on the main thread later, so observers see the new indices some time
        // after this call returns.
        for (i in 0..positionsArray.size - 1) {
            positionsArray[i].postValue(i)
        }

    }

    /**
     * Adds dates to dates array, position array, loading status, current data
     * @param [date] Pair<Long, Long>
     * @return [Boolean] false if the date starts in the future and was not added
     */
    fun addRight(date: Pair<Long, Long>): Boolean {
        Timber.d("Date now: ${Date().time} date next: ${date.first}")
        // A period whose start is after the current time is not added, and all four lists stay
        // unchanged.
        return if (date.first > Date().time) {
            Timber.d("DateLimit")
            false
        } else {
            Timber.d("Adding to viewmodel: $date")
            loadingStatus.add(MutableLiveData(false))
            reportData.add(MutableLiveData(null))
            datesArray.add(date)
            // Starts with its own index; it is then reposted along with all the others below.
            positionsArray.add(MutableLiveData(positionsArray.size))

            // Past five entries, the leftmost entry is dropped from all four lists, which moves
            // every index down by one.
            if (datesArray.size > 5) {

                loadingStatus.removeAt(0)
                reportData.removeAt(0)
                datesArray.removeAt(0)
                positionsArray.removeAt(0)
            }

            for (i in 0..positionsArray.size - 1) {
                positionsArray[i].postValue(i)
            }
            true
        }




    }


    /**
     * Returns dates
     * @param [position] Int
     * @return [Pair]<[Long], [Long]>
     */
    fun getDates(position: Int): Pair<Long, Long> {
        return datesArray[position]
    }

    /**
     * Returns all dates
     * @return [ArrayList]<[Pair]<[Long], [Long]>>
     */
    fun getDates(): ArrayList<Pair<Long, Long>> {
        // Returns the list itself, so the caller sees later changes made by addLeft, addRight and
        // clearReportData.
        return datesArray
    }


    /**
     * Returns current position
     * @param [position] Int
     * @return [MutableLiveData]<[Int]>
     */
    fun getPositionLiveData(position: Int): MutableLiveData<Int> {
        return positionsArray[position]
    }

    /**
     * Returns current loading status
     * @param [position] Int
     * @return [MutableLiveData]<[Boolean]>
     */
    fun getLoadingStatus(position: Int): MutableLiveData<Boolean> {

        return loadingStatus[position]
    }

    /**
     * Return current filter active data
     * @return [LiveData]<[Boolean]>
     */
    fun getFilterActiveLiveData(): LiveData<Boolean> {
        // Syncs dateInfo with the filter's stored period and resets the middle page before
        // returning the filter's active state.
        setDateInfo(getFilterDateInfo())
        currentPosition = 2
        return filterUseCase.getReportFilterActiveLiveData()
    }


    fun getData(position: Int): LiveData<ApiResponse<ReportsResponse>> {
        // A Failure left from an earlier load is replaced by null, so an observer that attaches
        // again does not receive the old failure. This uses setValue, so it must run on the main
        // thread.
        if (reportData[position].value is Failure) {
            reportData[position].value = null
        }
        return reportData[position]
    }

    fun clear() {
    }

    fun loadReport(position: Int) {
        // The window's lists change on the main thread, so the page's entries are read here.
        val dates = datesArray[position]
        val container = reportData[position]
        val status = loadingStatus[position]
        viewModelScope.launch(Dispatchers.IO) {
            Timber.d("Load report for: $position")
            // The filter is read on the IO thread at load time; if it has no value yet, no request
            // is sent and the page's LiveData stay unchanged.
            val filter = reportFilterLiveData.value
            if (filter != null) {
                val request = ReportsRequest(
                        branches = filter.branchIds,
                        start = dates.first.toStringISO(isUts = true),
                        end = dates.second.toStringISO(isUts = true),
                        orderTypes = filter.orderTypes
                )
                repository.loadReportFiltered(
                        container = container,
                        status = status,
                        reportFilter = request
                )
            }
        }
    }


    /**
     * Each config getter falls back to a fixed default, such as a space, '.' or false, when the
     * config or its company is absent.
     */
    fun getRankSep(): Char {
        return repository.getConfig()?.company?.rankSep ?: ' '
    }

    fun getDecSep(): Char {
        return repository.getConfig()?.company?.decimalSep ?: '.'
    }

    val currency: String? get() {
        return repository.getConfig()?.company?.currencySymbol
    }

    val isCurrencyLeft: Boolean get() {
        return repository.getConfig()?.company?.currencySymbolLeft ?: false
    }

    fun getDateFormat(): String? {
        return repository.getConfig()?.company?.dateFormat
    }

    fun getTimeFormat(): String {
        val timeFormat = repository.getConfig()?.company?.timeFormat
        // The raw config value is mapped through TimeFormat.findByValue to a formatting pattern.
        return TimeFormat.findByValue(timeFormat).pattern
    }

}
