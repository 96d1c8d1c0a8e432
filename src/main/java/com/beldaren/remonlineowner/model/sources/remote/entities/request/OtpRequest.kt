/*
 * Carries an otp string, an accepted flag, and an enabled flag that defaults to null.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class OtpRequest (
    @SerializedName("isAccepted") val isAccepted:Boolean,
    @SerializedName("isEnabled") val isEnabled:Boolean?=null,
    @SerializedName("otp") val otp:String)
