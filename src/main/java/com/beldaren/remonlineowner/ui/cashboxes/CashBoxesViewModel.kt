/*
 * Supplies the cash box screen with data from the repository and the filter use case. The cash box
 * LiveData is fetched once in init, and `cashBoxes` always returns that same instance.
 * `loadCashBoxes` runs the repository load on the IO dispatcher. The getters for number formatting
 * read the company config.
 */
package com.beldaren.remonlineowner.ui.cashboxes

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class CashBoxesViewModel @Inject constructor(
    private val repository: IRepository,
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    private val cashBoxesData : LiveData<ApiResponse<CashBoxStore>>

    init {
        Timber.d("Initing cashboxes ...")
        cashBoxesData = repository.getCashBoxesInitial()
    }

    val cashBoxes get() = cashBoxesData

    fun getCashBoxesLoadingStatus() = repository.getLoadingCashboxesStatus()

    fun loadCashBoxes(){
        viewModelScope.launch (Dispatchers.IO){ repository.loadCashBoxes() }
    }

    fun getFilterLiveData() = filterUseCase.getCashBoxFilterLiveData()

    fun getFilterStateLiveData() = filterUseCase.getCashBoxFilterActiveLiveData()

    /**
     * Each formatting getter falls back when the config or company is null: a space for rank, '.'
     * for decimals, a null currency and false for the left position.
     */
    fun getRankSep() = repository.getConfig()?.company?.rankSep ?: ' '

    fun getDecSep() = repository.getConfig()?.company?.decimalSep ?: '.'

    fun getCurrency() = repository.getConfig()?.company?.currencySymbol

    fun isCurrencyLeft() = repository.getConfig()?.company?.currencySymbolLeft?:false

}
