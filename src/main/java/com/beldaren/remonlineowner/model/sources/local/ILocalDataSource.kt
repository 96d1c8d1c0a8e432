/*
 * Abstracts the local employee cache: bulk insert, observe all rows, and wipe the database.
 */
package com.beldaren.remonlineowner.model.sources.local

import androidx.lifecycle.LiveData

import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

interface ILocalDataSource {
	fun putEmployees(employees: List<EmployeeEntity>)
	fun getEmployees(): LiveData<List<EmployeeEntity>>
	fun clearDB()
}
