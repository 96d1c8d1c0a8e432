/*
 * Carries branch ids, start and end date strings, and order type ids. Gson writes branches, start
 * and end under branchIds, startDate and endDate.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.request

import com.google.gson.annotations.SerializedName

data class ReportsRequest(@SerializedName("branchIds") val branches:List<Int>,
                          @SerializedName("startDate") val start: String,
                          @SerializedName("endDate") val end: String,
                          @SerializedName("orderTypes") val orderTypes: List<Int>)
