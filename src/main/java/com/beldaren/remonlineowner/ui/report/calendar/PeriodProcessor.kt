/*
 * Accepts a date through setDate and exposes a start-and-end period, either side of which may be
 * null.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import java.util.Date

interface PeriodProcessor {
    fun getPeriod(): Pair<Date?, Date?>
    fun setDate(date: Date)

}
