/*
 * Stores branch IDs with a mutable from/to bound for filtering reviews.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class ReviewFilterEntity(
    val branches: ArrayList<Int>,
    var from: Int,
    var to: Int
)
