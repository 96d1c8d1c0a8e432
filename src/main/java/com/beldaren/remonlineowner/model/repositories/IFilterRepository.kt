/*
 * Declares the contract for filter state. The reviews, report and cash-box filters each expose
 * their value and an active flag as LiveData, with the flag also readable as a plain Boolean.
 * Beside these it declares buffered order types, locations and star bounds with their own getters
 * and setters. It also declares argument-free applyChanges and discardChanges.
 */
package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData

import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

import java.util.ArrayList
import java.util.HashSet

interface IFilterRepository {

    fun getReviewsFilterLiveData(): LiveData<ReviewsFilterEntity>
    fun getReviewsFilterActive(): Boolean
    fun getReviewsFilterActiveLiveData(): LiveData<Boolean>

    fun getReportFilterLiveData(): LiveData<OrderFilterEntity>
    fun getReportFilterActive(): Boolean
    fun getReportFilterActiveLiveData(): LiveData<Boolean>

    fun getCashBoxFilterLiveData(): LiveData<HashSet<Int>>
    fun getCashBoxFilterActive(): Boolean
    fun getCashBoxFilterActiveLiveData(): LiveData<Boolean>

    fun  getCheckedBranches(): ArrayList<Int>
    fun  getCheckedOrderTypes(): ArrayList<Int>

    /**
     * Both stars getters return Pair<Int, Int>, while the matching setters take separate from and
     * to values.
     */
    fun getStarsValues(): Pair<Int, Int>

    /**
     * Nullable, so callers must handle a missing date range.
     */
    fun getFilterDateRange(): DateInfo?
    fun getBufferedOrderTypesChecked(): ArrayList<Int>
    fun getBufferedLocationsChecked(): ArrayList<Int>
    fun getBufferedStarsChecked(): Pair<Int, Int>

    fun updateOrderTypes(orderTypes: ArrayList<Int>)
    fun updateBranches(branches: ArrayList<Int>)
    fun updateCashBoxes(cashBoxes: ArrayList<Int>)

    fun setBufferedOrderTypesChecked(orderTypes: ArrayList<Int>)
    fun setBufferedLocationsChecked(locations: ArrayList<Int>)
    fun setBufferedStarsChecked(from : Int, to : Int)
    fun resetData()

    /**
     * Kotlin fixes default arguments in the interface and overrides cannot redeclare them, so
     * isUpdate is true whenever omitted.
     */
    fun setFilterDateRange(dateInfo: DateInfo, isUpdate: Boolean = true)

    /**
     * async defaults to false here and in the other two setters that take it.
     */
    fun setFilterLocations(branches: Iterable<Int>, async: Boolean = false)
    fun setReportFilterOrderTypes(orderTypes: Iterable<Int>, async: Boolean = false)
    fun setReportFilterState(active: Boolean)
    fun setCashBoxFilterValues(cashBoxes: HashSet<Int>, async: Boolean = false)
    fun setCashBoxFilterState(active: Boolean)
    fun setReviewsFilterState(active: Boolean)
    fun setReviewsFilterMarks(from: Int, to: Int)
    fun setReviewFilterPageNumber(pageNumber: Int)

    fun applyChanges()
    fun discardChanges()
}
