package com.beldaren.remonlineowner.model.sources.local.entities

import java.util.Date

/**
 * Only name is required, and every other field, including id, may be null.
 */
data class EmployeeEntity(
    val id: Int?,
    val name: String,
    val role: String?,
    val entranceDate: Date?,
    val ipAddress: String?,
    val phoneNumber: String?
)
