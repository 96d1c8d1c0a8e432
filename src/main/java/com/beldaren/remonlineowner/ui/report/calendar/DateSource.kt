/*
 * Supplies the current DateInfo for a date range, or null if none is available.
 */
package com.beldaren.remonlineowner.ui.report.calendar

interface DateSource {
    fun getDateInfo(): DateInfo?
}
