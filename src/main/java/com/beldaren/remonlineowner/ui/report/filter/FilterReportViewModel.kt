/*
 * Passes calls from the filter screen through to FilterUseCase. The setters stage picks,
 * applyChanges and discardChanges settle them, and the getters expose the stored report filter,
 * the full branch and order-type lists, and the active flag.
 */
package com.beldaren.remonlineowner.ui.report.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject

class FilterReportViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    fun setBranches(branches: ArrayList<Int>) = filterUseCase.setBranches(branches)

    fun setOrdersTypes(orderTypes: ArrayList<Int>) = filterUseCase.setOrderTypes(orderTypes)

    fun applyChanges() = filterUseCase.applyChanges()

    fun discardChanges() = filterUseCase.discardChanges()

    val reportFilterLiveData: LiveData<OrderFilterEntity>
        get() = filterUseCase.getReportFilterLiveData()

    /**
     * These property getters call the use case on every access rather than caching, so each size
     * comparison uses the current list.
     */
    val branches: ArrayList<Config.Company.Branches>
        get() = filterUseCase.getAllBranches()

    val allOrderTypes: ArrayList<Config.Company.OrderTypes>
        get() = filterUseCase.getAllOrderTypes()

    fun setFilterActive(active: Boolean) { filterUseCase.setReportFilterState(active) }

    fun getReportFilterState(): Boolean = filterUseCase.getReportFilterActive()
}
