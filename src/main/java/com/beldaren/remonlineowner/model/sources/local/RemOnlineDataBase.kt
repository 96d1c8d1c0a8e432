package com.beldaren.remonlineowner.model.sources.local

import androidx.room.Database
import androidx.room.RoomDatabase

import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

/**
 * Changing EmployeeEntity requires raising version and adding a migration; otherwise Room fails on
 * open.
 */
@Database(entities = [EmployeeEntity::class], version = 1, exportSchema = false)
abstract class RemOnlineDataBase: RoomDatabase() {
	abstract fun remonlineDao(): RemOnlineDAO
}
