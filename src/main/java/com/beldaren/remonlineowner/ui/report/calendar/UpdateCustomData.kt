/*
 * Accepts a custom DateInfo, which may be null, for the implementer to apply.
 */
package com.beldaren.remonlineowner.ui.report.calendar

interface UpdateCustomData {
    fun setCustomDateInfo(date: DateInfo?)
}
