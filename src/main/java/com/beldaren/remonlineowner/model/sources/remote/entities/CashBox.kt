/*
 * Holds one cash box with its balance, type and permission strings as plain data.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities

data class CashBox(val id: Int,
                   val isGlobal:Boolean,
                   val name: String,
                   val money: Double,
                   val type:String,
                   val permissions:List<String>)
