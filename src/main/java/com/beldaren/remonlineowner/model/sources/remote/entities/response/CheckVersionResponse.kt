/*
 * Gson maps the reply's isUpdateAvailable key onto one Boolean flag.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

data class CheckVersionResponse(
    @SerializedName(value = "isUpdateAvailable") val isUpdateAvailable: Boolean,
)
