/*
 * Backs the reviews screen. Filter state (date range, star range, page) lives in FilterUseCase and
 * is read back as LiveData. loadReviews fetches one request's results into reviewsLiveData and
 * raises loadingLiveData for the duration. savedReviewData collects review items across pages. As
 * RatesAdapter.NextLoader it receives page numbers and records them in the filter.
 */
package com.beldaren.remonlineowner.ui.rates

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.enums.TimeFormat
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import com.beldaren.remonlineowner.model.usecaes.ReviewsUseCase
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class RatesViewModel @Inject constructor(
    internal val reviewsUseCase: ReviewsUseCase,
    private val filterUseCase: FilterUseCase,
    private val repository: IRepository
) : ViewModel(), RatesAdapter.NextLoader {

    val reviewsLiveData = MutableLiveData<ApiResponse<ReviewsResponse>>()
    private val loadingLiveData = MutableLiveData(false)

    /**
     * Insertion-ordered set, so an item that equals one already stored is kept only once when
     * pages are added.
     */
    private val savedReviewData = mutableSetOf<ReviewsResponse.Data>()

    fun getLoadingLiveData(): LiveData<Boolean> = loadingLiveData

    val filterLiveData: LiveData<ReviewsFilterEntity> = filterUseCase.getReviewsFilterLiveData()

    fun getFilterActiveLiveData(): LiveData<Boolean> = filterUseCase.getReviewsFilterActiveLiveData()

    fun getDateRange(): DateInfo? = filterUseCase.getFilterDateInfo()

    fun getDateFormat(): String? = repository.getConfig()?.company?.dateFormat

    /**
     * The company time-format value, which may be null, is mapped through TimeFormat.findByValue
     * to a display pattern.
     */
    fun getTimeFormat(): String = TimeFormat.findByValue(repository.getConfig()?.company?.timeFormat).pattern

    fun setDateRange(dateInfo: DateInfo) {
        filterUseCase.setDateRange(dateInfo)
    }

    fun setReviewData(data: List<ReviewsResponse.Data>) {
        this.savedReviewData.addAll(data)
    }

    /**
     * Returns a new list, so callers cannot change the stored set through it.
     */
    fun getReviewData(): List<ReviewsResponse.Data> = this.savedReviewData.toList()

    fun clearReviewData() {
        this.savedReviewData.clear()
    }


    /**
     * Returns the Job so the caller can cancel or wait for the load. The loading flag goes true
     * before the request and false after it. A null result leaves reviewsLiveData at its previous
     * value.
     */
    fun loadReviews(reviewsFilter: ReviewsRequest): Job {
        return viewModelScope.launch {
            Timber.d("Prepare Loading new reviews $reviewsFilter")
            Timber.d("Loading new reviews")
            loadingLiveData.postValue(true)
            reviewsUseCase.getReviewsFiltered(reviewsFilter)?.let { data ->
                reviewsLiveData.postValue(data as ApiResponse<ReviewsResponse>)
            }
            loadingLiveData.postValue(false)
        }
    }

    fun setStarsRange(fromMark: Int, toMark: Int) {
        filterUseCase.setMarksRange(fromMark, toMark)
    }

    /**
     * Only records the page number in the filter. No request is made here.
     */
    override fun markNextPage(pageNumber: Int) {
        Timber.d("Marking page: $pageNumber")
        filterUseCase.setPage(pageNumber)
    }
}
