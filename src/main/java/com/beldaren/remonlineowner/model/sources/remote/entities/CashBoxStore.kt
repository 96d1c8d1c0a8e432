/*
 * Holds a currency, an optional global branch and the list of other branches.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities

data class CashBoxStore(val currency: String,
                        val globalCashBox: CashBoxBranch?,
                        val cashboxBranches:List<CashBoxBranch>)
