/*
 * Exposes the filter state of three screens (reviews, report and cash box) by forwarding each call
 * to IFilterRepository, and reads the full lists of branches and order types, plus the config,
 * from IRepository. It holds no state of its own, so every value and every observer comes from the
 * two injected repositories. Each filter has a LiveData of its entity, a LiveData of whether it is
 * active and a plain active getter. Star, branch and order type selections go through the
 * repository's buffered methods, next to separate applyChanges and discardChanges calls.
 */
package com.beldaren.remonlineowner.model.usecaes

import androidx.lifecycle.LiveData
import com.beldaren.remonlineowner.model.repositories.IFilterRepository
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import javax.inject.Inject

class FilterUseCase @Inject constructor(
    private val filterRepository: IFilterRepository,
    private val repository: IRepository) {

    //triggers data change, something changed in filter
    fun getReviewsFilterLiveData(): LiveData<ReviewsFilterEntity> = filterRepository.getReviewsFilterLiveData()
    fun getReportFilterLiveData(): LiveData<OrderFilterEntity> = filterRepository.getReportFilterLiveData()
    fun getCashBoxFilterLiveData() = filterRepository.getCashBoxFilterLiveData()


    //reflect whether the filter is active
    fun getReviewsFilterActiveLiveData() = filterRepository.getReviewsFilterActiveLiveData()
    fun getReportFilterActiveLiveData() = filterRepository.getReportFilterActiveLiveData()
    fun getCashBoxFilterActiveLiveData() = filterRepository.getCashBoxFilterActiveLiveData()

    fun getReviewsFilterActive() = filterRepository.getReviewsFilterActive()
    fun getReportFilterActive() = filterRepository.getReportFilterActive()
    fun getCashBoxFilterActive() = filterRepository.getCashBoxFilterActive()

    /**
     * Only the reviews filter gets a page number here; the report and cash box filters have no
     * paging call.
     */
    fun setPage(pageNumber: Int) {
        filterRepository.setReviewFilterPageNumber(pageNumber)
    }

    fun setReviewFilterState(active: Boolean) = filterRepository.setReviewsFilterState(active)

    fun setReportFilterState(active: Boolean) = filterRepository.setReportFilterState(active)

    fun setCashBoxFilterState(active: Boolean) = filterRepository.setCashBoxFilterState(active)

    /**
     * isUpdate defaults to true and is passed on unchanged with the DateInfo, so only callers that
     * pass false change that flag.
     */
    fun setDateRange(dateInfo: DateInfo, isUpdate: Boolean = true) = filterRepository.setFilterDateRange(
        dateInfo,
        isUpdate
    )

    fun getFilterDateInfo() = filterRepository.getFilterDateRange()

    /**
     * from and to reach the buffered stars selection as given, with no check here that from is not
     * above to.
     */
    fun setMarksRange(from: Int, to: Int) = filterRepository.setBufferedStarsChecked(from, to)

    fun setBranches(branches: ArrayList<Int>) = filterRepository.setBufferedLocationsChecked(branches)

    fun setOrderTypes(orderTypes: ArrayList<Int>) = filterRepository.setBufferedOrderTypesChecked(orderTypes)

    /**
     * Cash boxes arrive as a HashSet and go to setCashBoxFilterValues rather than to a buffered
     * setter, unlike branches and order types.
     */
    fun setCashBoxesFiltered(cashBoxes: HashSet<Int>) = filterRepository.setCashBoxFilterValues(cashBoxes)

    fun getCheckedBranches() = filterRepository.getBufferedLocationsChecked()

    fun getAllBranches() = repository.getBranches()

    fun getStarsValues() = filterRepository.getBufferedStarsChecked()

    fun getCheckedOrderTypes() = filterRepository.getBufferedOrderTypesChecked()

    fun getAllOrderTypes() = repository.getOrderTypes()

    fun getConfig(): Config? = repository.getConfig()

    fun applyChanges() = filterRepository.applyChanges()

    fun discardChanges() = filterRepository.discardChanges()

    fun resetFilters() {
        filterRepository.resetData()
    }

}
