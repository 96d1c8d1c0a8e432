/*
 * Tags a payload as success or failure, the latter adding an optional code and error text; data
 * reads either.
 */
package com.beldaren.remonlineowner.model.sources.remote

sealed class RemResponse<out T> (private val response : T) {
    val data get() = response

    data class SuccessRemResponse<out T> (val response : T) :
            RemResponse<T>(response)
    data class FailRemResponse<out T> (val response : T,
    val code: Int?, val error: String) : RemResponse<T>(response)

}
