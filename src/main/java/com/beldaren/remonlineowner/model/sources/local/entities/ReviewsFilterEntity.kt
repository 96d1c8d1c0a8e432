/*
 * Review query state: an optional date range, mark bounds, a mutable page, a fixed page size and
 * branch IDs.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class ReviewsFilterEntity(
    var dateRange: DateRangeEntity? = null,
    var markFrom: Int,
    var markTo: Int,
    var page: Int,
    val pageSize: Int,
    var branchIds: List<Int>
)
