/*
 * Fetches reviews for a ReviewsRequest through IRepository and returns its ApiResponse unchanged,
 * so success or failure is whatever the repository reports.
 */
package com.beldaren.remonlineowner.model.usecaes

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReviewsUseCase @Inject constructor(
    private val repository: IRepository
) {
    /**
     * The repository call runs on Dispatchers.IO, so this can be called from the main thread.
     */
    suspend fun getReviewsFiltered(filter: ReviewsRequest): ApiResponse<ReviewsResponse?> {
        // withContext suspends the caller until the repository returns, and that result becomes
        // this method's result.
        return withContext(Dispatchers.IO) {
            repository.getReviews(filter)
        }
    }
}
