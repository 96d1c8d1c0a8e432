/*
 * Date range presets stored by integer code; findByValue turns an unknown code such as 9 into
 * TODAY.
 */
package com.beldaren.remonlineowner.enums

enum class DatePreset(private val value: Int) {
    TODAY(0), YESTERDAY(1), THIS_WEEK(2), PAST_WEEK(3), THIS_MONTH(4), PAST_MONTH(5), TOMORROW(6);

    fun getValue(): Int {
        return value
    }

    companion object {
        private val types = values().associateBy(DatePreset::getValue)

        fun findByValue(value: Int) = types[value] ?: TODAY
    }
}
