/*
 * Error outcome with a message, optional code, exception and stringId, usable as any
 * ApiResponse<T>.
 */
package com.beldaren.remonlineowner.model.common

data class Failure(
    val errorMessage: String,
    val code:Int?,
    val e : Exception? = null,
    val stringId : Int? = null
) : ApiResponse<Nothing>()
