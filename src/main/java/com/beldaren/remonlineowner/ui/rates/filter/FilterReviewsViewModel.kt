/*
 * Forwards each filter read and write from FilterReviewsActivity to FilterUseCase and keeps no
 * state of its own. The activity sends branch edits through setBranches, then calls applyChanges
 * or discardChanges when it closes.
 */
package com.beldaren.remonlineowner.ui.rates.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject

class FilterReviewsViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
)
    : ViewModel() {

    fun setStarsRange(from: Int, to: Int) {
        filterUseCase.setMarksRange(from, to)
    }

    fun setBranches(branches: ArrayList<Int>) {
        filterUseCase.setBranches(branches)
    }

    /**
     * Fetched from the use case on each access rather than cached here.
     */
    val reviewsFilterLiveData: LiveData<ReviewsFilterEntity>?
        get() = filterUseCase.getReviewsFilterLiveData()

    fun setFilterActive(active: Boolean) {
        filterUseCase.setReviewFilterState(active)
    }

    /**
     * Also read through on each access.
     */
    val branches: ArrayList<Config.Company.Branches>?
        get() = filterUseCase.getAllBranches()

    fun applyChanges() {
        filterUseCase.applyChanges()
    }

    fun discardChanges() {
        filterUseCase.discardChanges()
    }

}
