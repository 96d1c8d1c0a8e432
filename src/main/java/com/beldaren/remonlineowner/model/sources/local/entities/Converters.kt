package com.beldaren.remonlineowner.model.sources.local.entities

import java.util.Date

class Converters {
    /**
     * Null maps to null both ways, and a Date is carried as epoch milliseconds.
     */
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
