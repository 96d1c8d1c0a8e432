/*
 * Feeds a cash box filter screen from two sources: the repository's cash box list as LiveData
 * wrapped in ApiResponse, and FilterUseCase, which holds the set of selected cash box ids and
 * whether the filter is on. Every method forwards to one of these, so this class keeps no state of
 * its own.
 */
package com.beldaren.remonlineowner.ui.cashboxes.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase

import java.util.HashSet

import javax.inject.Inject

class FilterCashBoxViewModel @Inject constructor(
        private val filterUseCase: FilterUseCase,
        private val repository: IRepository
) : ViewModel() {

    fun getCashBoxes(): LiveData<ApiResponse<CashBoxStore>> {
        return repository.getCashBoxes()
    }

    fun getCashBoxesFiltered(): LiveData<HashSet<Int>> {
        return filterUseCase.getCashBoxFilterLiveData()
    }

    /**
     * The ids replace the stored selection. Turning the filter on or off is a separate call to
     * setFilterState.
     */
    fun setFilteredCashBoxes(cashBoxes: HashSet<Int>) {
        filterUseCase.setCashBoxesFiltered(cashBoxes)
    }

    fun setFilterState(active: Boolean) {
        filterUseCase.setCashBoxFilterState(active)
    }
}
