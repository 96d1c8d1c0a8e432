/*
 * Room DAO for the employees table, with a bulk upsert and an observable full-table query.
 */
package com.beldaren.remonlineowner.model.sources.local

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

@Dao
interface RemOnlineDAO {

	/**
	 * REPLACE deletes any existing row with a clashing key and inserts the new one, so re-sending
	 * the same employees overwrites them.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertEmployees(employees: List<EmployeeEntity>)

	/**
	 * Room re-runs this query and emits a new list whenever employees_table changes.
	 */
	@Query("SELECT * FROM employees_table")
	fun getEmployees(): LiveData<List<EmployeeEntity>>

}
