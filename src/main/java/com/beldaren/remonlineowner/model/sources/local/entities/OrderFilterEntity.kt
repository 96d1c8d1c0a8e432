/*
 * Mutable order filter with an optional date range plus branch and order-type id lists.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class OrderFilterEntity(
    var dateRange: DateRangeEntity? = null,
    var branchIds: List<Int>,
    var orderTypes: List<Int>
)
