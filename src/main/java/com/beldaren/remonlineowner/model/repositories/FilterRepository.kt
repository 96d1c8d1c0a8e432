/*
 * Keeps the current filter settings for the report, reviews and cash-box screens as LiveData,
 * loaded from IFilterDataSource at construction and written back to it as they change. Report and
 * reviews share the branch setters, so filterType decides which filter such a call affects.
 * filterType is set by whichever of getReportFilterLiveData or getReviewsFilterLiveData ran last,
 * so one of them has to be called before the buffered edit methods are used. Dialog edits go into
 * the buffer fields first; applyChanges then pushes them into LiveData and storage, and
 * discardChanges reloads them from LiveData. The update methods sync the filters when the stored
 * branch, order type or cash-box lists change, and resetData rebuilds everything from cleared
 * storage.
 */
package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.beldaren.remonlineowner.model.sources.local.IFilterDataSource
import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.DateRangeEntity
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReportFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

import java.util.Date
import java.util.TimeZone

import javax.inject.Inject

import timber.log.Timber

class FilterRepository @Inject constructor(private val filterDataSource: IFilterDataSource) : IFilterRepository {
    private var filterDateInfo: DateInfo? = null

    /**
     * Whether each filter is switched on. The report and reviews states reach storage only in
     * applyChanges, while the cash-box state is saved as soon as setCashBoxFilterState runs.
     */
    private lateinit var filterReviewsActivatedLiveData : MutableLiveData<Boolean>
    private lateinit var filterReportActivatedLiveData : MutableLiveData<Boolean>
    private lateinit var filterCashBoxActivatedLiveData : MutableLiveData<Boolean>

    /**
     * Applied filter values that observers react to. The setters change the held object in place
     * and then set it again so that observers are notified.
     */
    private lateinit var filterReviewsLiveData : MutableLiveData<ReviewsFilterEntity>
    private lateinit var filterReportLiveData : MutableLiveData<OrderFilterEntity>
    /**
     * Holds null when no cash-box filter has been saved.
     */
    private lateinit var filterCashBoxesLiveData : MutableLiveData<HashSet<Int>>
    private var filterType = 111 // 111) report 222) reviews

    /**
     * Staging copies edited by a filter dialog before applyChanges. The two LiveData getters and
     * discardChanges refill them with new lists, so dialog edits do not touch the applied values.
     */
    private var bufferLocations : ArrayList<Int> = ArrayList()
    private var bufferOrderTypes : ArrayList<Int> = ArrayList()
    private var bufferStars : Pair<Int, Int> = Pair(DEFAULT_MARK_FROM, DEFAULT_MARK_TO)

    private var timeOffset: Int = TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings

    /**
     * Persisted forms of the filters. Their lists are cleared, refilled and saved on each change.
     */
    private var reviewFilterEntity : ReviewFilterEntity? = null
    private var reportFilterEntity : ReportFilterEntity? = null
    private var cashBoxFilterEntity : CashBoxFilterEntity? = null

    companion object {
        /**
         * Reviews queries start at page 1 with 30 items per page, and the star range defaults to
         * every mark from 1 to 5.
         */
        const val DEFAULT_PAGE_NUMBER : Int = 1
        const val DEFAULT_PAGE_SIZE : Int = 30
        const val DEFAULT_MARK_FROM : Int = 1
        const val DEFAULT_MARK_TO : Int = 5
    }

    init {
        Timber.d("Initing filterRepository")

        reviewFilterEntity = filterDataSource.getReviewFilter()
        reportFilterEntity = filterDataSource.getReportFilter()
        cashBoxFilterEntity = filterDataSource.getCashBoxFilter()

        // A missing saved filter gets defaults and starts switched off. Otherwise the stored
        // on/off state is restored.
        if (reviewFilterEntity == null){
            reviewFilterEntity = ReviewFilterEntity(ArrayList<Int>(), DEFAULT_MARK_FROM, DEFAULT_MARK_TO)
            filterReviewsActivatedLiveData = MutableLiveData(false)
        } else {
            filterReviewsActivatedLiveData = MutableLiveData(filterDataSource.getReviewFilterActiveState())
        }
        if (reportFilterEntity == null){
            reportFilterEntity = ReportFilterEntity(ArrayList<Int>(), ArrayList<Int>())
            filterReportActivatedLiveData = MutableLiveData(false)
        } else {
            filterReportActivatedLiveData = MutableLiveData(filterDataSource.getReportFilterActiveState())
        }

        // No default cash-box entity is created, so cashBoxFilterEntity can stay null.
        if (cashBoxFilterEntity == null){
            filterCashBoxActivatedLiveData = MutableLiveData(false)
        } else {
            filterCashBoxActivatedLiveData = MutableLiveData(filterDataSource.getCashBoxFilterActiveState())
        }


        // With no saved range, both ends fall back to now. The end is extended by 24*60*60*1000 -
        // 1 = 86,399,999 ms, so an end of 00:00:00.000 becomes 23:59:59.999 of the same day and
        // the whole end day is included.
        filterReviewsLiveData = MutableLiveData(
                ReviewsFilterEntity(
                        DateRangeEntity(filterDataSource.getUserDateRange()?.start?.time?: Date().time,
                                (filterDataSource.getUserDateRange()?.end?.time?: Date().time) + (24 * 60 * 60 * 1000) - 1),
                        reviewFilterEntity!!.from,
                        reviewFilterEntity!!.to,
                        page = DEFAULT_PAGE_NUMBER,
                        pageSize = DEFAULT_PAGE_SIZE,
                        branchIds = reviewFilterEntity!!.branches)
        )

        // The report filter gets the same extended date range but no marks or paging.
        filterReportLiveData = MutableLiveData(OrderFilterEntity(
                DateRangeEntity(filterDataSource.getUserDateRange()?.start?.time?: Date().time,
                        (filterDataSource.getUserDateRange()?.end?.time?: Date().time) + (24 * 60 * 60 * 1000) - 1),
                branchIds = reportFilterEntity!!.branches,
                orderTypes = reportFilterEntity!!.orderTypes)
        )

        // Stays null when no cash-box filter was saved; otherwise it holds a set copied from the
        // saved list.
        filterCashBoxesLiveData = MutableLiveData(cashBoxFilterEntity?.cashBoxes?.let { HashSet(it) })
    }

    override fun getReviewsFilterLiveData() : LiveData<ReviewsFilterEntity> {
        // Switches the shared setters to the reviews filter and copies the applied branches and
        // marks into the buffers, so a dialog opened afterwards starts from the applied values.
        filterType = 222

        bufferLocations = ArrayList(filterReviewsLiveData.value!!.branchIds)
        bufferStars = Pair(filterReviewsLiveData.value!!.markFrom, filterReviewsLiveData.value!!.markTo)

        return filterReviewsLiveData
    }

    override fun getReportFilterLiveData() : LiveData<OrderFilterEntity> {
        // Switches the shared setters to the report filter and copies branches and order types
        // into the buffers; the marks buffer is left as it is.
        filterType = 111

        bufferLocations = ArrayList(filterReportLiveData.value!!.branchIds)
        bufferOrderTypes = ArrayList(filterReportLiveData.value!!.orderTypes)

        return filterReportLiveData
    }

    override fun getCashBoxFilterLiveData() : MutableLiveData<HashSet<Int>> {
        return filterCashBoxesLiveData
    }

    override fun getReviewsFilterActiveLiveData() : MutableLiveData<Boolean> {
        return filterReviewsActivatedLiveData
    }

    override fun getReportFilterActiveLiveData() : MutableLiveData<Boolean> {
        return filterReportActivatedLiveData
    }

    override fun getCashBoxFilterActiveLiveData() : MutableLiveData<Boolean> {
        return filterCashBoxActivatedLiveData
    }

    /**
     * Treats an unset value as switched off.
     */
    override fun getReviewsFilterActive() : Boolean {
        return filterReviewsActivatedLiveData.value?: false
    }

    override fun getReportFilterActive() : Boolean {
        return filterReportActivatedLiveData.value?: false
    }

    override fun getCashBoxFilterActive() : Boolean {
        return filterCashBoxActivatedLiveData.value?: false
    }

    /**
     * Only updates LiveData; storage is written later by applyChanges.
     */
    override fun setReviewsFilterState(active: Boolean) {
        filterReviewsActivatedLiveData.value = active
    }

    override fun setReportFilterState(active: Boolean) {
        filterReportActivatedLiveData.value = active
    }

    /**
     * Unlike the report and reviews states, the cash-box state is saved at once.
     */
    override fun setCashBoxFilterState(active: Boolean) {
        filterCashBoxActivatedLiveData.value = active
        filterDataSource.setCashBoxFilterActiveState(active)
    }

    /**
     * With async, postValue is used so the call can come from a background thread and delivery
     * happens later; otherwise setValue is used, which must run on the main thread. In both cases
     * the set is saved to storage straight away as a list.
     */
    override fun setCashBoxFilterValues(cashBoxes: HashSet<Int>, async: Boolean) {
        if (async){
            Timber.d("Async")
            filterCashBoxesLiveData.postValue(cashBoxes)

        }
        else filterCashBoxesLiveData.value = cashBoxes

        filterDataSource.saveCashBoxFilter(CashBoxFilterEntity(ArrayList(cashBoxes.toList())))
    }

    /**
     * Reads the applied range, not the buffered one.
     */
    override fun getStarsValues() : Pair<Int, Int> {
        return Pair(filterReviewsLiveData.value!!.markFrom, filterReviewsLiveData.value!!.markTo)
    }

    /**
     * Answers for whichever filter filterType selects. An empty list comes back when no value is
     * held or filterType is neither code.
     */
    override fun getCheckedBranches() : ArrayList<Int> {
        return when(filterType){
            111 -> {
                val value = filterReportLiveData.value?.branchIds?.map {
                    it.toInt()
                } as ArrayList<Int>?

                value ?: ArrayList<Int>()
            }
            222 -> {
                ArrayList(filterReviewsLiveData.value?.branchIds ?: emptyList())
            }
            else -> ArrayList()
        }
    }

    /**
     * Order types exist only on the report filter, so this ignores filterType.
     */
    override fun getCheckedOrderTypes() : ArrayList<Int> {
        val value = filterReportLiveData.value?.orderTypes?.map {
            it.toInt()
        } as ArrayList<Int>?

        return value ?: ArrayList<Int>()
    }

    /**
     * Dispatches on filterType. The matching LiveData gets a fresh copy of branches, and the
     * persisted entity's list is cleared, refilled and saved. Nothing happens if that LiveData
     * holds no value or filterType is neither code.
     */
    override fun setFilterLocations(branches:  Iterable<Int>, async: Boolean) {
        Timber.d("Changing branches to $branches filter type: $filterType")

        when(filterType){
            111 -> {
                val value = filterReportLiveData.value
                if (value != null) {
                    value.branchIds = branches.toList()
                    if (async) {
                        Timber.d("Async")
                        filterReportLiveData.postValue(value)
                    }
                    else filterReportLiveData.value = value

                    reportFilterEntity?.let {
                        it.branches.clear()
                        it.branches.addAll(branches)
                        filterDataSource.saveReportFilter(it)
                    }
                }
            }
            222 -> {
                val value = filterReviewsLiveData.value
                if (value != null){
                    value.branchIds = branches.toList()
                    // A new branch set changes the result list, so paging restarts at the first
                    // page.
                    value.page = DEFAULT_PAGE_NUMBER

                    if (async) {
                        Timber.d("Async")
                        filterReviewsLiveData.postValue(value)
                    }
                    else filterReviewsLiveData.value = value

                    reviewFilterEntity?.let {
                        it.branches.clear()
                        it.branches.addAll(branches)
                        filterDataSource.saveReviewFilter(it)
                    }
                }
            }
        }
    }

    /**
     * The page is not saved to storage, and setValue means this must be called on the main thread.
     */
    override fun setReviewFilterPageNumber(pageNumber: Int) {
        Timber.d("Setting new page1: $pageNumber")
        val value = filterReviewsLiveData.value
        if (value != null) {
            value.page = pageNumber
            Timber.d("Setting new page2: $value")
            filterReviewsLiveData.value = value
            Timber.d("Setting new page3: $value")
        }
    }

    /**
     * Always targets the report filter, whatever filterType is.
     */
    override fun setReportFilterOrderTypes(orderTypes: Iterable<Int>, async: Boolean) {
        Timber.d("Changing orderTypes to $orderTypes filter type: $filterType")

        val value = filterReportLiveData.value
        if (value != null) {
            value.orderTypes = orderTypes.toList()
            if (async) {
                Timber.d("Async")
                filterReportLiveData.postValue(value)
            }
            else filterReportLiveData.value = value

            reportFilterEntity?.let {
                it.orderTypes.clear()
                it.orderTypes.addAll(orderTypes)
                filterDataSource.saveReportFilter(it)
            }
        }
    }

    override fun getFilterDateRange(): DateInfo? {
        return filterDataSource.getUserDateRange()
    }

    /**
     * Saves the range and updates only the reviews LiveData; the report filter's range is not
     * changed here. The end is extended by 86,399,999 ms as in init.
     */
    override fun setFilterDateRange(dateInfo: DateInfo, isUpdate: Boolean) {
        filterDataSource.setUserPaymentDateRange(dateInfo)
        val value = filterReviewsLiveData.value
        if (value != null) {
            value.dateRange = DateRangeEntity(dateInfo.start.time,
                    dateInfo.end.time + (24 * 60 * 60 * 1000) - 1)

            filterReviewsLiveData.value = value
        }

        Timber.d("Filter setting data new: $dateInfo" )
    }

    /**
     * Writes the marks to both the LiveData and the persisted review entity, and uses setValue, so
     * it runs on the main thread.
     */
    override fun setReviewsFilterMarks(from: Int, to: Int) {
        Timber.d("Setting stars range: $this")

        val value = filterReviewsLiveData.value
        if (value != null) {
            value.markFrom = from
            value.markTo = to

            Timber.d("Writing values stars ")
            filterReviewsLiveData.value = value

            reviewFilterEntity?.let {
                it.from = from
                it.to = to
                filterDataSource.saveReviewFilter(it)
            }
        }
    }

    /**
     * Stores the list itself, not a copy, so later changes the caller makes to it show up in the
     * buffer.
     */
    override fun setBufferedLocationsChecked(locations: ArrayList<Int>) {
       Timber.d("Setting buffered locations : $locations" )
       bufferLocations = locations
    }

    override fun setBufferedOrderTypesChecked(orderTypes: ArrayList<Int>) {
       Timber.d("Setting buffered ordertypes : $orderTypes" )
       bufferOrderTypes = orderTypes
    }

    override fun setBufferedStarsChecked(from: Int, to: Int) {
        bufferStars = Pair(from, to)
    }

    override fun getBufferedLocationsChecked(): ArrayList<Int> {
        return bufferLocations
    }

    override fun getBufferedOrderTypesChecked(): ArrayList<Int> {
        return bufferOrderTypes
    }

    override fun getBufferedStarsChecked(): Pair<Int, Int> {
        return bufferStars
    }

    /**
     * Commits the buffers of the filter chosen by filterType, leaving the async argument at its
     * default, then saves that filter's current on/off state. For reviews, the marks are written
     * before the branches.
     */
    override fun applyChanges() {
        when(filterType){
            111 -> {
                Timber.d("Setting buffer apply: $bufferLocations")
                setFilterLocations(bufferLocations)
                setReportFilterOrderTypes(bufferOrderTypes)

                filterReportActivatedLiveData.value?.let {
                    filterDataSource.setReportFilterActiveState(it)
                }
            }
            222 ->{
               setReviewsFilterMarks(bufferStars.first, bufferStars.second)

                Timber.d("Setting buffer apply: $bufferLocations")
               setFilterLocations(bufferLocations)

                filterReviewsActivatedLiveData.value?.let {
                    filterDataSource.setReviewFilterActiveState(it)
                }
            }
        }
    }

    /**
     * Resets only the buffers of the current filter from the applied LiveData values; for reviews,
     * the order type buffer keeps its content.
     */
    override fun discardChanges() {
        when(filterType){
            111 -> {
                bufferLocations = ArrayList(filterReportLiveData.value!!.branchIds)
                bufferOrderTypes = ArrayList(filterReportLiveData.value!!.orderTypes)
            }
            222 ->{
                bufferLocations = ArrayList(filterReviewsLiveData.value!!.branchIds)
                bufferStars = Pair(filterReviewsLiveData.value!!.markFrom, filterReviewsLiveData.value!!.markTo)
            }
        }
    }

    /**
     * Acts only when the reviews filter holds as many branches as storage has and the incoming
     * list has a different size. Example: storage has 3, the reviews filter has 3 and 4 come in,
     * so both filters get all 4. If the reviews filter had 2, nothing would change.
     */
    override fun updateBranches(branches: ArrayList<Int>) {
        // check current values
        val currentBranchesSize = filterDataSource.getBranches().size
        val valuesEqual = filterReviewsLiveData.value?.branchIds?.size == currentBranchesSize

        // filterType is switched so that setFilterLocations reaches each filter in turn, and is
        // then restored so the current screen's selection is kept. The report filter's own branch
        // count is not checked.
        val currentFilterType = filterType

        if (valuesEqual && filterDataSource.getBranches().size != branches.size ){
            filterDataSource.setBranches(branches)
            filterType = 111
                setFilterLocations(branches, true)
            filterType = 222
                setFilterLocations(branches, true)

            filterType = currentFilterType
        }
    }

    /**
     * Same rule as updateBranches, using the report filter's order type count against storage.
     */
    override fun updateOrderTypes(orderTypes: ArrayList<Int>) {
        val currentOrderTypesSize = filterDataSource.getOrderTypes().size
        val valuesEqual = filterReportLiveData.value?.orderTypes?.size == currentOrderTypesSize

        val currentFilterType = filterType
        // Only the report filter is updated, through postValue, with filterType restored
        // afterwards.
        if (valuesEqual && filterDataSource.getOrderTypes().size != orderTypes.size ){
            filterDataSource.setOrderTypes(orderTypes)
            filterType = 111
                setReportFilterOrderTypes(orderTypes, true)
            filterType = currentFilterType
        }
    }

    /**
     * Only the count match is checked here, not whether the new list differs in size. When no
     * cash-box filter is saved, the LiveData holds null, the comparison is false, and nothing is
     * stored.
     */
    override fun updateCashBoxes(cashBoxes: ArrayList<Int>) {
        val currentCashBoxesSize = filterDataSource.getCashBoxes().size
        val valuesEqual = filterCashBoxesLiveData.value?.size == currentCashBoxesSize

        if (valuesEqual) {
            filterDataSource.setCashBoxes(cashBoxes)
            if (filterCashBoxActivatedLiveData.value != null) setCashBoxFilterValues(HashSet(cashBoxes), true)
        }
    }

    /**
     * Clears storage and rebuilds the state as init does, but assigns new LiveData objects.
     * LiveData returned earlier no longer receives updates, so callers must fetch it again. The
     * review and report filters are built without a date range, leaving the entity defaults.
     * filterType and the buffers are not reset.
     */
    override fun resetData() {
        filterDataSource.clearData()

        Timber.d("Initing filterRepository")

        reviewFilterEntity = filterDataSource.getReviewFilter()
        reportFilterEntity = filterDataSource.getReportFilter()
        cashBoxFilterEntity = filterDataSource.getCashBoxFilter()

        if (reviewFilterEntity == null){
            reviewFilterEntity = ReviewFilterEntity(ArrayList<Int>(), DEFAULT_MARK_FROM, DEFAULT_MARK_TO)
            filterReviewsActivatedLiveData = MutableLiveData(false)
        } else {
            filterReviewsActivatedLiveData = MutableLiveData(filterDataSource.getReviewFilterActiveState())
        }
        if (reportFilterEntity == null){
            reportFilterEntity = ReportFilterEntity(ArrayList<Int>(), ArrayList<Int>())
            filterReportActivatedLiveData = MutableLiveData(false)
        } else {
            filterReportActivatedLiveData = MutableLiveData(filterDataSource.getReportFilterActiveState())
        }

        if (cashBoxFilterEntity == null){
            filterCashBoxActivatedLiveData = MutableLiveData(false)
        } else {
            filterCashBoxActivatedLiveData = MutableLiveData(filterDataSource.getCashBoxFilterActiveState())
        }

        filterReviewsLiveData = MutableLiveData(
                ReviewsFilterEntity(
                        branchIds = reviewFilterEntity!!.branches,
                        markFrom = reviewFilterEntity!!.from,
                        markTo = reviewFilterEntity!!.to,
                        page = DEFAULT_PAGE_NUMBER,
                        pageSize = DEFAULT_PAGE_SIZE)
        )

        filterReportLiveData = MutableLiveData(OrderFilterEntity(
                branchIds = reportFilterEntity!!.branches,
                orderTypes = reportFilterEntity!!.orderTypes)
        )

        filterCashBoxesLiveData = MutableLiveData(cashBoxFilterEntity?.cashBoxes?.let { HashSet(it) })
    }

}
