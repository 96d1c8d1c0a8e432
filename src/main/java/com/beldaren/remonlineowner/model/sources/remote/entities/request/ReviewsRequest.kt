/*
 * Carries a mark range, a date range, branch ids and paging values for a reviews query. Gson
 * writes start, end and branches under startDate, endDate and branchIds. Equality and hashing are
 * written out by hand over all seven properties.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class ReviewsRequest(@SerializedName("markFrom") val markFrom: Int,
                          @SerializedName("markTo") val markTo: Int,
                          @SerializedName("startDate") val start: String,
                          @SerializedName("endDate") val end: String,
                          @SerializedName("branchIds") val branches: List<Int>,
                          @SerializedName("page") val page: Int,
                          @SerializedName("pageSize") val pageSize: Int) {
    /**
     * Compares all seven properties. Branches uses list equality, so two requests match only when
     * they have the same ids in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ReviewsRequest) {
            return markFrom == other.markFrom &&
                    markTo == other.markTo &&
                    start == other.start &&
                    end == other.end &&
                    branches == other.branches &&
                    page == other.page &&
                    pageSize == other.pageSize
        }

        return false
    }

    // Built from the same fields as equals so equal requests hash alike
    override fun hashCode(): Int {
        // Starts from markFrom and folds in each later field by multiplying by 31 before adding
        // it.
        var result = markFrom
        result = 31 * result + markTo
        result = 31 * result + start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + branches.hashCode()
        result = 31 * result + page
        result = 31 * result + pageSize
        return result
    }
}
