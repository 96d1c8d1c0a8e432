/*
 * Groups a list of cash boxes under one named branch.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities

data class CashBoxBranch(val name: String, val cashBoxes:List<CashBox>)
