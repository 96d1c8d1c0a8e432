/*
 * Passes employee storage calls straight to the Room DAO. clearDB empties every table in the
 * database, not only employees.
 */
package com.beldaren.remonlineowner.model.sources.local

import androidx.lifecycle.LiveData

import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

import javax.inject.Inject

class LocalDataSource @Inject constructor(private val remOnlineDataBase: RemOnlineDataBase): ILocalDataSource {

	override fun putEmployees(employees: List<EmployeeEntity>) {
		remOnlineDataBase.remonlineDao().insertEmployees(employees)
	}

	override fun getEmployees(): LiveData<List<EmployeeEntity>> {
		return remOnlineDataBase.remonlineDao().getEmployees()
	}

	/**
	 * Room's clearAllTables deletes all rows in every entity table. It must not run on the main
	 * thread.
	 */
	override fun clearDB() {
		remOnlineDataBase.clearAllTables()
	}

}
