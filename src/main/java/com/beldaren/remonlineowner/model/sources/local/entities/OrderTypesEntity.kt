/*
 * Holds the order type IDs chosen as a local filter selection.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class OrderTypesEntity(val orderTypes: ArrayList<Int>)
