/*
 * Shows a swipeable report with one page per date range, where each range is a start/end pair of
 * epoch milliseconds supplied by the activity-scoped ReportViewModel. The toolbar opens a filter
 * activity and a calendar activity. An OK result from either clears the report data and, through
 * refreshReport, rebuilds the pager with a fresh adapter. SwipeListener stores each selected page
 * in the view model, which can extend the list of ranges, and the adapter applies such changes
 * through DiffUtil. setTitleAndSubtitle then labels the current page as today, yesterday, a single
 * date, a month name or a date span.
 */
package com.beldaren.remonlineowner.ui.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import androidx.viewpager2.widget.ViewPager2
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.extentions.reduceDragSensitivity
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import com.beldaren.remonlineowner.ui.report.filter.FilterReportActivity
import java.text.SimpleDateFormat
import java.util.TimeZone
import timber.log.Timber

class ReportFragment : BaseFragment() {

    /**
     * The Int input is ignored by FilterReportContract, and the result is true only for RESULT_OK.
     */
    private lateinit var reportFilterLauncher: ActivityResultLauncher<Int>

    private lateinit var reportPager: ViewPager2
    private lateinit var reportViewModel: ReportViewModel
    private lateinit var reportCalendarLauncher: ActivityResultLauncher<Int>

    /**
     * One shared instance, so refreshReport can unregister it before swapping adapters and
     * register the same object again afterwards.
     */
    private val swipeListener = SwipeListener()

    /**
     * Set when CalendarTriggerObserver starts the calendar activity; while it is true, later
     * triggers only reset the trigger LiveData.
     */
    private var calendarOpened = false

    /**
     * Zone offset in milliseconds, raw offset plus DST savings; for example, a UTC+2 zone with a
     * one-hour DST saving gives 7,200,000 + 3,600,000 = 10,800,000.
     */
    private var timeOffset =
        TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings
    // Start of the current local day
    private var startDate =
        System.currentTimeMillis() + timeOffset - (System.currentTimeMillis() + timeOffset) % (24 * 3600 * 1000)
    /**
     * Together with startDate, this is replaced by the selected page's pair in
     * setTitleAndSubtitle, so these initial values only matter before its first call.
     */
    private var endDate = System.currentTimeMillis() + timeOffset - System.currentTimeMillis() % (24 * 3600 * 1000)  + (24 * 3600 * 1000 - 1)

    /**
     * Overwritten from the view model's DateInfo in setTitleAndSubtitle; WEEK and MONTH suppress
     * the "today" label.
     */
    private var period = CalendarDialogActivity.Range.DAY

    private lateinit var calendarTriggerLiveData: MutableLiveData<Boolean>

    private lateinit var pagesAdapter: ReportPagerAdapter

    private lateinit var toolbar: Toolbar

    /**
     * "LLLL yyyy" uses the standalone month name and is used only for MONTH titles; it is built in
     * onCreateView with the context's locale.
     */
    private lateinit var sdfMonth: SimpleDateFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_report, container, false)

        // After the filter activity returns OK, the old report data is dropped and the pager is
        // rebuilt from the view model's filter DateInfo.
        reportFilterLauncher = registerForActivityResult(FilterReportContract()){
            if (it)
            {
                reportViewModel.clearReportData()
                refreshReport(reportViewModel.getFilterDateInfo())
            }
        }

        // Rebuilds only when the picked range differs from the current DateInfo in start, end or
        // range; a null filter info compares unequal unless the current fields are null too.
        reportCalendarLauncher = registerForActivityResult(FilterCalendarContract()){
            if (it)
            {
                val incomeRange = reportViewModel.getFilterDateInfo()
                Timber.d("Filter range: $incomeRange")
                val currentInfo = reportViewModel.getDateInfo()
                if (currentInfo.start != incomeRange?.start || currentInfo.end != incomeRange?.end || currentInfo.range != incomeRange?.range){
                    reportViewModel.clearReportData()
                    refreshReport(incomeRange)
                }
            }
        }

        toolbar = view.findViewById(R.id.report_toolbar)
        toolbar.inflateMenu(R.menu.report_menu)
        toolbar.setOnMenuItemClickListener(ToolbarItemPicker())

        reportPager = view.findViewById(R.id.report_pager)
        // Pager state saving is off, so the page index comes from the view model (restorePosition
        // in onViewCreated) rather than from the saved instance state.
        reportPager.isSaveEnabled = false
        reportPager.reduceDragSensitivity()
        // Keeps two pages on each side of the current one created, so neighbouring report pages
        // are ready before a swipe.
        reportPager.offscreenPageLimit = 2

        // Scoped to the activity, so dates, position and filters outlive this fragment's view; the
        // !! throws if viewModelFactory is null.
        reportViewModel = ViewModelProvider(requireActivity(), viewModelFactory!!).get(ReportViewModel::class.java)
        reportViewModel.getFilterActiveLiveData().observe(viewLifecycleOwner, FilterStateObserver())

        calendarTriggerLiveData = reportViewModel.getCalendarTrigger()
        calendarTriggerLiveData.observe(viewLifecycleOwner, CalendarTriggerObserver())

        // Child fragment manager and fragment lifecycle tie the page fragments to this fragment
        // rather than to the activity.
        pagesAdapter = ReportPagerAdapter(childFragmentManager, lifecycle)

        pagesAdapter.setDates(reportViewModel.getDates())

        Timber.d("Position got: ${reportViewModel.getCurrentPosition()}")

        reportPager.adapter = pagesAdapter

        val locale = requireContext().getLocale()
        sdfMonth = SimpleDateFormat("LLLL yyyy", locale)

        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hidden while the initial page is set without animation and made visible again below, so
        // the jump is not shown.
        reportPager.visibility = View.GONE

        Timber.d("Report size: ${reportViewModel.getDates().size}")

        // -1 means no stored position: with three or more ranges the third page (index 2) is
        // shown, with one range index 0 is shown, and with two the pager keeps its current item.
        if (reportViewModel.restorePosition() == -1) {
            if (reportViewModel.getDates().size >= 3) reportPager.setCurrentItem(
                2,
                false
            )
            if (reportViewModel.getDates().size == 1) reportPager.setCurrentItem(
                0,
                false
            )
        }
        else {
            Timber.d("Restoring pos: ${reportViewModel.restorePosition()}")
            reportPager.setCurrentItem(
                reportViewModel.restorePosition(),
                false
            )
        }
        setTitleAndSubtitle()
        // The callback is registered only after the initial setCurrentItem, so the programmatic
        // jump does not go through SwipeListener.
        reportViewModel.setCurrentPosition(reportPager.currentItem)
        reportPager.registerOnPageChangeCallback(swipeListener)

        reportPager.visibility = View.VISIBLE

        val incomeRange = reportViewModel.getFilterDateInfo()
        Timber.d("Filter range: $incomeRange")
        // Compared against the stored "current" DateInfo; when the filter range changed while this
        // view was gone, the report is rebuilt and the new range stored. Nothing happens if no
        // current info was stored.
        val currentInfo = reportViewModel.getCurrentDateInfo()
        if (currentInfo != null) {
            if (currentInfo.start != incomeRange?.start || currentInfo.end != incomeRange?.end || currentInfo.range != incomeRange?.range){
                reportViewModel.clearReportData()
                refreshReport(incomeRange)
                reportViewModel.setCurrentDateInfo(incomeRange)
            }
        }
    }

    /**
     * Reads the selected page's pair and the period, then picks a label. Today applies when start
     * falls today and the period is neither WEEK nor MONTH. Yesterday applies when start plus one
     * day is today and the span is exactly one day. Otherwise the label is a formatted date, a
     * month name or "start - end". Example: start 00:00:00.000 and end 23:59:59.999 of one day
     * differ by 86,399,999.
     */
    private fun setTitleAndSubtitle() {
        Timber.d("Timezone: ${TimeZone.getDefault().displayName}")
        endDate = reportViewModel.getDates(reportPager.currentItem).second
        startDate = reportViewModel.getDates(reportPager.currentItem).first
        period = reportViewModel.getDateInfo().range
        Timber.d("Timestamps : start - $startDate end - $endDate - current = ${System.currentTimeMillis() + timeOffset - ((System.currentTimeMillis() + timeOffset) % (24 * 3600 * 1000))}")
        Timber.d("Yesterday: ${System.currentTimeMillis() - 24*3600*1000 - (System.currentTimeMillis() - (24*3600*1000) + timeOffset) % (24 * 3600 * 1000)}")
        if (DateUtils.isToday(startDate) && period != CalendarDialogActivity.Range.WEEK && period != CalendarDialogActivity.Range.MONTH) {
            // The !! throws if the fragment has no view at this point.
            view?.findViewById<TextView>(R.id.report_date_text)!!.text =
                resources.getString(R.string.label_today)
        }
        else if (DateUtils.isToday(startDate + (24*3600*1000)) && endDate == startDate + (24 * 3600 * 1000 - 1)) {
            view?.findViewById<TextView>(R.id.report_date_text)!!.text =
                resources.getString(R.string.label_yesterday)
        }
        else {
            // A single-day period
            if (endDate - startDate == (24 * 3600 * 1000 - 1).toLong()) {
                view?.findViewById<TextView>(R.id.report_date_text)!!.text =
                    startDate.toDate(pattern = reportViewModel.getDateFormat() ?: "dd.MM.yyyy", context = requireContext())
            } else if (period == CalendarDialogActivity.Range.MONTH) {
                // capitalize() uppercases the first letter of the month name, which the pattern
                // can return in lowercase for some locales.
                view?.findViewById<TextView>(R.id.report_date_text)!!.text = sdfMonth.format(
                    startDate
                ).capitalize()
            } else {
                view?.findViewById<TextView>(R.id.report_date_text)!!.text =
                    "${startDate.toDate(pattern = reportViewModel.getDateFormat() ?: "dd.MM.yyyy", context = requireContext())} - ${
                        endDate.toDate(
                            pattern = reportViewModel.getDateFormat() ?: "dd.MM.yyyy",
                            context = requireContext()
                        )
                    }"
            }

            Timber.d("Result period: $startDate - ${endDate - timeOffset}")
        }
    }

    /**
     * Stores the new DateInfo, then discards the old adapter and unregisters SwipeListener, so
     * clearing and replacing pages does not feed page selections back into the view model.
     */
    private fun refreshReport(incomeRange: DateInfo?) {
        reportViewModel.setDateInfo(incomeRange)
        ((reportPager.adapter) as ReportPagerAdapter).clearData()
        reportPager.adapter = null
        reportPager.unregisterOnPageChangeCallback(swipeListener)

        reportPager.invalidate()
        reportPager.isSaveEnabled = false
        reportPager.offscreenPageLimit = 2
        reportPager.adapter =
            ReportPagerAdapter(
                childFragmentManager,
                lifecycle
            )

        (reportPager.adapter as ReportPagerAdapter).setDates(reportViewModel.getDates())

        // Deferred with post so that selecting the stored position, re-registering the listener
        // and updating the title happen after the new adapter has been attached.
        reportPager.post {
            reportPager.setCurrentItem(
                reportViewModel.getCurrentPosition(),
                false
            )
            reportPager.registerOnPageChangeCallback(swipeListener)
            reportViewModel.setCurrentPosition(reportPager.currentItem)
            setTitleAndSubtitle()
        }
    }

    /**
     * setCurrentPosition reports whether the range list must grow. If it must, the extended dates
     * are pushed into the adapter on the next loop, and the title and filter range are not updated
     * in that call. Otherwise the title and filter range follow the new page.
     */
    inner class SwipeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            Timber.d("set position: $position dates size: ${reportViewModel.getDates().size}")

            val needExtend = reportViewModel.setCurrentPosition(position)
            if (needExtend) reportPager.post {
                (reportPager.adapter as ReportPagerAdapter).setDates(
                    reportViewModel.getDates()
                )
            }
            else {
                setTitleAndSubtitle()
                reportViewModel.setFilterDateRange(position)
            }
            Timber.d("First of viewmodel: ${reportViewModel.getDates(position).first}")
        }
    }

    /**
     * Starts FilterReportActivity; the Int input and any returned Intent are ignored, and only the
     * result code matters.
     */
    class FilterReportContract: ActivityResultContract<Int, Boolean>(){
        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, FilterReportActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }

    /**
     * Same contract shape as FilterReportContract, but it opens CalendarDialogActivity.
     */
    class FilterCalendarContract: ActivityResultContract<Int, Boolean>(){
        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, CalendarDialogActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }

    inner class ToolbarItemPicker : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_report_filter -> {
                    if (this@ReportFragment::reportFilterLauncher.isInitialized) {
                        reportFilterLauncher.launch(0)
                        // Called right after launch, so the down-up transition applies to the
                        // filter activity opening.
                        requireActivity().overridePendingTransition(
                            R.transition.transition_down_up,
                            R.transition.no_animation_transition
                        )
                    }
                }

                R.id.action_date_range -> {
                    if (this@ReportFragment::reportFilterLauncher.isInitialized) {
                        reportCalendarLauncher.launch(0)
                    }
                }
            }
            // Returns true for every item, marking the click as handled even for unknown ids.
            return true
        }
    }

    /**
     * A null value leaves the icon unchanged; true shows the "used" filter icon and false shows
     * the plain one.
     */
    inner class FilterStateObserver: Observer<Boolean>{
        override fun onChanged(t: Boolean?) {
          t?.let {
              if (it) toolbar.menu.findItem(R.id.action_report_filter).icon = resources.getDrawable(R.drawable.ic_filter_used, null)
              else toolbar.menu.findItem(R.id.action_report_filter).icon = resources.getDrawable(R.drawable.ic_filter, null)
          }
        }
    }

    /**
     * A true value starts the calendar at most once while calendarOpened is set. The value is then
     * reset to false, so the trigger does not stay raised for later observers.
     */
    inner class CalendarTriggerObserver: Observer<Boolean>{
        override fun onChanged(t: Boolean) {
            if (t){
                if (calendarOpened.not()) {
                    startActivity(Intent(requireContext(), CalendarDialogActivity::class.java))
                    calendarOpened = true
                }
                calendarTriggerLiveData.value = false
            }
        }

    }

    /**
     * Treats two ranges as the same item, and as having the same contents, only when both start
     * and end match; a changed pair is therefore dispatched as a removal plus an insertion.
     */
    class PagerDiffUtil(private val oldList: List<Pair<Long, Long>>,
                        private val newList: List<Pair<Long, Long>>) : DiffUtil.Callback(){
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
            return oldList[oldItemPosition].first == newList[newItemPosition].first && oldList[oldItemPosition].second == newList[newItemPosition].second
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].first == newList[newItemPosition].first && oldList[oldItemPosition].second == newList[newItemPosition].second
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return listOf(PayloadKey.VALUE)
        }
    }

    /**
     * Item ids are range start times, so FragmentStateAdapter keeps a page fragment only while a
     * range with that start remains. Pages are created from their position alone via
     * ReportPageFragment.newInstance.
     */
    private inner class ReportPagerAdapter(fragmentManager : FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {

        private var dates = ArrayList<Pair<Long, Long>>()

        fun setDates(incomeDates: ArrayList<Pair<Long, Long>>){
            // The diff is computed against the old list before it is replaced; dispatching after
            // the replacement keeps getItemCount consistent with the notified changes.
            val result = DiffUtil.calculateDiff(PagerDiffUtil(dates, incomeDates))
            dates.clear()
            dates.addAll(incomeDates)
            result.dispatchUpdatesTo(this)
        }

        /**
         * Empties the list and notifies a full change, so existing pages are dropped before the
         * adapter is detached.
         */
        fun clearData(){
            dates.clear()
            notifyDataSetChanged()
        }

        override fun containsItem(itemId: Long): Boolean {
            return dates.any {
                it.first == itemId
            }
        }

        /**
         * Ids must be unique per page; two ranges sharing a start time would map to the same id.
         */
        override fun getItemId(position: Int): Long {
            return dates[position].first
        }

        override fun getItemCount(): Int {
            return dates.size
        }

        override fun createFragment(position: Int): Fragment {
            Timber.d("Creating fragment ... ")
            return ReportPageFragment.newInstance(position)
        }

        override fun onBindViewHolder(
            holder: FragmentViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            super.onBindViewHolder(holder, position, payloads)
        }

    }
}
