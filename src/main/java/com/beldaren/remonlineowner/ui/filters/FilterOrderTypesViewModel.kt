/*
 * Supplies the order type filter with every order type and the ids of checked ones. Each property
 * read asks the filter use case again instead of keeping a copy.
 */
package com.beldaren.remonlineowner.ui.filters

import androidx.lifecycle.ViewModel

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase

import javax.inject.Inject

class FilterOrderTypesViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {
    val orderTypes: ArrayList<Config.Company.OrderTypes>
        get() = filterUseCase.getAllOrderTypes()

    val checkedOrderTypes: ArrayList<Int>
        get() = filterUseCase.getCheckedOrderTypes()
}
