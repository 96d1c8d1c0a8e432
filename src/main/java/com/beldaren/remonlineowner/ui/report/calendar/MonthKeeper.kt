/*
 * A month picker's contract: it reports a nullable date and receives the chosen month with a
 * custom flag.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import java.util.Date

interface MonthKeeper{
    fun getDate(): Date?
    fun onDateSelected(month: Date, isSetCustom: Boolean)
}
