/*
 * Cashbox permissions mapped from integer codes and from their camelCase string names.
 */
package com.beldaren.remonlineowner.enums

enum class CashboxPermission(private val value: Int, val stringValue: String) {
    MAKE_TRANSFER_IN(0, "makeTransferIn"),
    MAKE_TRANSFER_OUT(1, "makeTransferOut"),
    MAKE_INCOME(2, "makeIncome"),
    MAKE_OUTCOME(3, "makeOutcome"),
    VIEW_CASHFLOW(5, "viewCashflow"),
    /**
     * Declared out of code order, so an entry's ordinal differs from its value; lookups use the
     * maps instead.
     */
    VIEW_BALANCE(4, "viewBalance");

    fun getValue(): Int {
        return value
    }

    companion object {
        private val types = values().associateBy(CashboxPermission::getValue)
        private val typesString = values().associateBy(CashboxPermission::stringValue)

        /**
         * Unlike the other enums' lookups, these return null for unknown input instead of a
         * default.
         */
        fun findByValue(value: Int) = types[value]
        fun findByValue(value: String) = typesString[value]
    }
}
