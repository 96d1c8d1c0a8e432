/*
 * Sealed result type for Success and Failure; out T lets Failure, typed Nothing, fit any
 * ApiResponse<T>.
 */
package com.beldaren.remonlineowner.model.common

sealed class ApiResponse<out T>
