/*
 * Carries one uuid string, which Gson writes under the key uuid.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class OtpAuthRequest (@SerializedName("uuid") val uuid:String)
