/*
 * A two-date picker's contract: it exposes both dates, either of which may be null, and receives
 * the chosen pair.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import java.util.Date

interface DatePairKeeper{
    fun getDates(): Pair<Date?, Date?>
    fun onDateSelected(dateFirst: Date, dateSecond: Date, isSetCustom: Boolean)
}
