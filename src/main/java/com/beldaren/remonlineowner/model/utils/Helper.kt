/*
 * Runs a Retrofit call and turns its outcome into Success or Failure, so callers handle one
 * ApiResponse type instead of Response objects and exceptions. Successful responses become Success
 * with the body, and error responses become Failure with a message and the HTTP code. Thrown
 * exceptions become Failure, with a string resource where one applies. As a side effect it updates
 * the shared top-level connectivity flag.
 */
package com.beldaren.remonlineowner.model.utils

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import java.io.IOException
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Shared top-level flag: a successful response sets it true and an IOException sets it false.
 * Error codes and other exceptions leave it as it was.
 */
var isConnectedToNetwork = true

@Suppress("UNCHECKED_CAST")
suspend fun <T : Any> handleApi(
    errorMessage: String = "Problem Fetching data at the moment!",
    call: suspend () -> Response<T>
): ApiResponse<T> {
    return try {
        val response = call.invoke()
        if (response.isSuccessful) {
            isConnectedToNetwork = true
            // A 204 has no body, so the Success wraps an empty text/plain ResponseBody instead.
            // The cast to T is unchecked, which is why the function suppresses UNCHECKED_CAST.
            if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                Success(
                    with(response) {
                        "".toResponseBody("text/plain".toMediaType())
                    } as T
                )
            } else {
                // A successful code with a null body, for example a 200 whose body converted to
                // null, still ends as Failure carrying errorMessage and that code.
                response.body()?.let {
                    Success(it)
                } ?: Failure(
                    errorMessage, response.code()
                )
            }
        } else {
            response.errorBody()?.let {
                // an empty status message falls back to the "message" field of the error body,
                // and to errorMessage where the body has none
                val msg = if(response.message().isEmpty()) runCatching { JSONObject(it.string())
                    .get("message").let { msg ->
                        if(msg is String) msg else (msg as JSONObject).toString()
                    } }.getOrDefault(errorMessage) else response.message()
                Failure(msg, response.code())
            } ?: Failure(errorMessage, response.code())
        }
    } catch (e: Exception) {
        when(e){
            is IOException -> {
                isConnectedToNetwork = false
                Failure(e.message ?: errorMessage, null, e, R.string.label_no_conntection_server)
            }
            is UnknownHostException ->{
                Failure("", code = null,  stringId = R.string.label_no_conntection_server)
            }
            is TimeoutException -> {
                Failure("", code = null, stringId = R.string.label_server_not_responding)
            }
            else -> Failure(e.message ?: errorMessage, code = 999, e = e)
        }
    }
}
