/*
 * Pairs the selected branch IDs with order type IDs for report filtering.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class ReportFilterEntity(val branches: ArrayList<Int>, val orderTypes: ArrayList<Int>)
