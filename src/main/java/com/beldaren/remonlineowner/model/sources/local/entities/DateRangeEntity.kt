/*
 * A pair of Long bounds, startedAt and endedAt. Nothing here enforces that one comes before the
 * other.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class DateRangeEntity(
    val startedAt: Long,
    val endedAt: Long
)
