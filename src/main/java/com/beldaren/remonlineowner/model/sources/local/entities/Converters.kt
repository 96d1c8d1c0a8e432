/*
 * Room type converters that store a Date as its millisecond Long and read it back.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // A null value passes through unchanged in both directions.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
