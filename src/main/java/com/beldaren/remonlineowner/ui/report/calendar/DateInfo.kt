/*
 * Holds a chosen date span, its range kind and an optional preset, which defaults to null.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import com.beldaren.remonlineowner.enums.DatePreset
import java.util.Date

data class DateInfo(val start: Date, val end: Date, val range: CalendarDialogActivity.Range, val preset: DatePreset? = null)
