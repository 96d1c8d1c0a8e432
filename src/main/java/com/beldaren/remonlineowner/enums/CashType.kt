/*
 * Payment kinds keyed both by an integer code and by a string code, each with a small icon and a
 * label resource.
 */
package com.beldaren.remonlineowner.enums

import com.beldaren.remonlineowner.R

enum class CashType(private val value: Int, val valueString: String, val cashBoxIcon: Int, val label: Int) {
    CASH(0, "cash", R.drawable.ic_cash_small, R.string.label_payment_cash),
    CARD(1, "cashless", R.drawable.ic_cashless_small, R.string.label_payment_card);

    fun getValue(): Int {
        return value
    }

    companion object {
        private val types = values().associateBy(CashType::getValue)
        private val typesString = values().associateBy(CashType::valueString)

        fun findByValue(value: Int) = types[value] ?: CASH
        /**
         * Lookup by string: "cashless" gives CARD, while "cash" or any unrecognised string gives
         * CASH.
         */
        fun findByValue(value: String) = typesString[value] ?: CASH
    }
}
