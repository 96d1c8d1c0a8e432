/*
 * Supplies the location filter with the full branch list and the ids of checked branches. Both are
 * fetched from the filter use case again on every property read, not cached.
 */
package com.beldaren.remonlineowner.ui.filters

import androidx.lifecycle.ViewModel

import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase

import javax.inject.Inject

class FilterLocationsViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {
    val branches: ArrayList<Config.Company.Branches>
        get() = filterUseCase.getAllBranches()

    val checkedBranches: ArrayList<Int>
        get() = filterUseCase.getCheckedBranches()
}
