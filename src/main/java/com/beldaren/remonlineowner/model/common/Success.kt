/*
 * Successful outcome wrapping data; covariant T lets Success<Child> stand where
 * ApiResponse<Parent> is expected.
 */
package com.beldaren.remonlineowner.model.common

data class Success<out T>(
    val data: T
) : ApiResponse<T>()
