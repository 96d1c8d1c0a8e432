/*
 * Wraps a mutable ArrayList of cash box integers; equality compares the list contents.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class CashBoxFilterEntity(
    val cashBoxes: ArrayList<Int>
)
