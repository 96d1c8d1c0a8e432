/*
 * Carries one registration id, which Gson writes under the key registrationId.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class FCMRequest (@SerializedName("registrationId") val registrationId:String)
