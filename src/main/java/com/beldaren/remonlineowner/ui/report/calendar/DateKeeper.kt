/*
 * A single-day picker's contract: it reports a nullable date and receives the chosen day with a
 * custom flag.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import java.util.Date

interface DateKeeper{
    fun getDate(): Date?
    fun onDateSelected(day: Date, isSetCustom: Boolean)
}
