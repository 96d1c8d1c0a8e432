/*
 * Wraps a mutable ArrayList of branch integers; data-class equality compares the list contents.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class BranchesEntity(
    val branches: ArrayList<Int>
)
