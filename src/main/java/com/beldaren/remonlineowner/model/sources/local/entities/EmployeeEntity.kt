/*
 * Room entity for employees_table rows. When id is null on insert, Room autogenerates the primary
 * key. Only name is required.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "employees_table")
data class EmployeeEntity(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    val name: String,
    val role: String?,
    val entranceDate: Date?,
    val ipAddress: String?,
    val phoneNumber: String?
)
