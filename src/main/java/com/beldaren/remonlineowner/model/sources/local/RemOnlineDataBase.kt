/*
 * Room database at schema version 1 holding only EmployeeEntity. Converters handle field types
 * Room cannot store directly, and no schema file is exported.
 */
package com.beldaren.remonlineowner.model.sources.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.beldaren.remonlineowner.model.sources.local.entities.Converters
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

@Database(entities = [EmployeeEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class RemOnlineDataBase: RoomDatabase() {
	abstract fun remonlineDao(): RemOnlineDAO
}
