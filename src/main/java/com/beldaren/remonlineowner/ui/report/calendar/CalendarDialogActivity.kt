/*
 * Shows a dialog-style date range picker: a radio group of presets, plus four calendar views
 * (days, weeks, months, period) stacked in one frame and switched by tabs. A preset choice
 * computes start and end with the Calendar start/end extensions and sends a DateInfo to the view
 * model's updateFilterData. The views send their own selections back through setCustomDateInfo
 * into the same call. The view model's filterDate LiveData is observed to re-check the matching
 * radio button, push the selection into every view and select the tab for its Range. The select
 * button reads the DateInfo of the visible view, stores it with setDateRange and finishes with
 * RESULT_OK.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.DatePreset
import com.beldaren.remonlineowner.enums.WeekStart
import com.beldaren.remonlineowner.extentions.end
import com.beldaren.remonlineowner.extentions.start
import com.beldaren.remonlineowner.ui.BaseActivity
import java.util.Calendar

/**
 * Implements UpdateCustomData so the month, week, day and period views can report a custom
 * selection back to this activity.
 */
class CalendarDialogActivity : BaseActivity(), UpdateCustomData {

    private lateinit var weeksLayout: WeeksView
    private lateinit var daysLayout: CalendarView
    /**
     * Assigned through setDateSource: the days view's source at startup, then replaced whenever a
     * tab is selected.
     */
    private lateinit var dateSource: DateSource
    private lateinit var monthsLayout: MonthsView
    private lateinit var periodLayout: CalendarPeriodView
    private lateinit var radioGroup: RadioGroup
    private lateinit var calendarDialogViewModel: CalendarDialogViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_dialog)
        // The view model comes from ViewModelProvider with the factory inherited from
        // BaseActivity, so it lives in this activity's ViewModelStore.
        calendarDialogViewModel = ViewModelProvider(this, viewModelFactory)[CalendarDialogViewModel::class.java]
        val tabs = findViewById<TabLayout>(R.id.calendar_tabs_layout)
        val mainFrame = findViewById<FrameLayout>(R.id.calendar_main_frame)
        daysLayout = findViewById(R.id.calendar_dialog_days)
        weeksLayout = findViewById(R.id.calendar_dialog_weeks)
        monthsLayout = findViewById(R.id.calendar_dialog_months)
        periodLayout = findViewById(R.id.calendar_dialog_period)
        radioGroup = findViewById(R.id.calendar_radio_group)
        // The week presets start on the company's first weekday, as the calendar views do.
        val weekFirstDay = when (WeekStart.findByValue(calendarDialogViewModel.weekStart)) {
            WeekStart.MONDAY -> Calendar.MONDAY
            WeekStart.FRIDAY -> Calendar.FRIDAY
            WeekStart.SATURDAY -> Calendar.SATURDAY
            WeekStart.SUNDAY -> Calendar.SUNDAY
        }
        // This listener also fires when the observer below calls radioGroup.check, and with id -1
        // on clearCheck, which matches no branch. The loop back through filterDate stops because
        // RadioGroup.check returns early when the id is already checked.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radio_today -> {
                    val radioButton = findViewById<RadioButton>(checkedId)
                    if (radioButton.isChecked) {
                        // Selecting tab 0 runs onTabSelected, which shows the days view for a
                        // one-day preset.
                        tabs.getTabAt(0)?.select()
                        // start returns a Date, as shown where the week branch assigns it to
                        // Calendar.time.
                        val start = Calendar.getInstance().start(DatePreset.TODAY)
                        val end = Calendar.getInstance().end(DatePreset.TODAY)

                        calendarDialogViewModel.updateFilterData(DateInfo(start, end, Range.DAY, preset = DatePreset.TODAY))
                    }
                }
                R.id.radio_yesterday -> {
                    val radioButton = findViewById<RadioButton>(checkedId)
                    if (radioButton.isChecked) {
                        tabs.getTabAt(0)?.select()
                        val start = Calendar.getInstance().start(DatePreset.YESTERDAY)
                        val end = Calendar.getInstance().end(DatePreset.YESTERDAY)

                        calendarDialogViewModel.updateFilterData(
                            DateInfo(
                                start,
                                end,
                                range = Range.DAY,
                                preset = DatePreset.YESTERDAY
                            )
                        )
                    }
                }
                R.id.radio_this_week -> {
                    val radioButton = findViewById<RadioButton>(checkedId)
                    if (radioButton.isChecked) {
                        tabs.getTabAt(1)?.select()
                        // firstDayOfWeek is set on this Calendar before start is called, so
                        // start(THIS_WEEK) gets weekFirstDay rather than the locale default.
                        val start = Calendar.getInstance().apply { firstDayOfWeek = weekFirstDay }.start(DatePreset.THIS_WEEK)
                        // the week end is computed from the week start
                        val end = Calendar.getInstance()
                        end.time = start
                        // Unlike the month presets, the end here comes from a Calendar set to the
                        // computed start, not to the current moment.
                        calendarDialogViewModel.updateFilterData(
                            DateInfo(
                                start,
                                end.end(DatePreset.THIS_WEEK),
                                range = Range.WEEK,
                                preset = DatePreset.THIS_WEEK
                            )
                        )
                    }
                }
                R.id.radio_past_week -> {
                    val radioButton = findViewById<RadioButton>(checkedId)
                    if (radioButton.isChecked) {
                        tabs.getTabAt(1)?.select()
                        val start = Calendar.getInstance().apply { firstDayOfWeek = weekFirstDay }.start(DatePreset.PAST_WEEK)
                        val end = Calendar.getInstance()
                        // The past week's end is derived from the past week's start, not from
                        // today.
                        end.time = start
                        calendarDialogViewModel.updateFilterData(
                            DateInfo(
                                start,
                                end.end(DatePreset.PAST_WEEK),
                                range = Range.WEEK,
                                preset = DatePreset.PAST_WEEK

                            )
                        )
                    }
                }
                R.id.radio_this_month -> {
                    val radioButton = findViewById<RadioButton>(checkedId)
                    if (radioButton.isChecked) {
                        tabs.getTabAt(2)?.select()
                        val start = Calendar.getInstance().start(DatePreset.THIS_MONTH)
                        calendarDialogViewModel.updateFilterData(
                            DateInfo(
                                start,
                                Calendar.getInstance().end(DatePreset.THIS_MONTH),
                                range = Range.MONTH,
                                preset = DatePreset.THIS_MONTH
                            )
                        )
                    }
                }
                R.id.radio_past_month -> {
                    val radioButton = findViewById<RadioButton>(checkedId)
                    if (radioButton.isChecked) {
                        tabs.getTabAt(2)?.select()
                        val start = Calendar.getInstance().start(DatePreset.PAST_MONTH)
                        calendarDialogViewModel.updateFilterData(
                            DateInfo(
                                start,
                                Calendar.getInstance().end(DatePreset.PAST_MONTH),
                                range = Range.MONTH,
                                preset = DatePreset.PAST_MONTH
                            )
                        )
                    }
                }
            }
        }

        val closeButton = findViewById<ImageView>(R.id.calendar_button_close)
        // Closing returns RESULT_OK without calling setDateRange.
        closeButton.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        val buttonSelect = findViewById<TextView>(R.id.calendar_button_select)
        buttonSelect.setOnClickListener {
            // only the currently visible calendar view supplies the selected range
            for (view in mainFrame.children) {
                if (view.visibility == View.VISIBLE) {
                    val date = (view as DateSource).getDateInfo()
                    // A null DateInfo means the visible view has no selection: nothing is stored,
                    // but the activity still finishes with RESULT_OK.
                    if (date != null) {
                        calendarDialogViewModel.setDateRange(date)
                    }
                    // The loop stops at the first visible child, so at most one view's range is
                    // stored.
                    break
                }
            }
            setResult(RESULT_OK)
            finish()
        }
        // Each view gets this activity as its UpdateCustomData callback. Only the period, weeks
        // and days views receive the company week start.
        monthsLayout.setUpdateDataInterface(this)
        periodLayout.setUpdateDataInterface(this)
        periodLayout.setWeekStart(WeekStart.findByValue(calendarDialogViewModel.weekStart))
        weeksLayout.setUpdateDataInterface(this)
        weeksLayout.setWeekStart(WeekStart.findByValue(calendarDialogViewModel.weekStart))
        daysLayout.setUpdateDataInterface(this)
        daysLayout.setWeekStart(WeekStart.findByValue(calendarDialogViewModel.weekStart))
        // Tab 0 shows the days view, so the days view's source is set before any tab event
        // arrives.
        setDateSource(
            daysLayout.getDataSourceInterface()
        )

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab gives a null position, which matches no branch and leaves the
                // visibility unchanged.
                val position = tab?.position
                when (position) {
                    // Each branch makes exactly one of the four views VISIBLE. The select button
                    // depends on this to find its source.
                    0 -> {
                        setDateSource(daysLayout.getDataSourceInterface())
                        weeksLayout.visibility = View.GONE
                        monthsLayout.visibility = View.GONE
                        daysLayout.visibility = View.VISIBLE
                        periodLayout.visibility = View.GONE
                        periodLayout.sdf
                    }
                    1 -> {
                        setDateSource(weeksLayout.getDataSourceInterface())
                        weeksLayout.visibility = View.VISIBLE
                        monthsLayout.visibility = View.GONE
                        daysLayout.visibility = View.GONE
                        periodLayout.visibility = View.GONE
                    }
                    2 -> {
                        setDateSource(weeksLayout.getDataSourceInterface())
                        weeksLayout.visibility = View.GONE
                        monthsLayout.visibility = View.VISIBLE
                        daysLayout.visibility = View.GONE
                        periodLayout.visibility = View.GONE
                    }
                    3 -> {
                        setDateSource(weeksLayout.getDataSourceInterface())
                        weeksLayout.visibility = View.GONE
                        monthsLayout.visibility = View.GONE
                        daysLayout.visibility = View.GONE
                        periodLayout.visibility = View.VISIBLE
                    }
                }
            }

            // Reselecting the current tab, as the observer does when the range already matches,
            // changes nothing.
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

        })

        // Presets not listed below fall into the empty else branch and leave the current radio
        // check unchanged. This is the case for custom ranges that carry some other preset.
        calendarDialogViewModel.filterDate.observe(this) { dateInfo: DateInfo? ->
            when (dateInfo?.preset) {
                DatePreset.TODAY -> {
                    radioGroup.check(R.id.radio_today)
                }
                DatePreset.YESTERDAY -> {
                    radioGroup.check(R.id.radio_yesterday)
                }
                DatePreset.THIS_WEEK -> {
                    radioGroup.check(R.id.radio_this_week)
                }
                DatePreset.PAST_WEEK -> {
                    radioGroup.check(R.id.radio_past_week)
                }
                DatePreset.THIS_MONTH -> {
                    radioGroup.check(R.id.radio_this_month)
                }
                DatePreset.PAST_MONTH -> {
                    radioGroup.check(R.id.radio_past_month)
                }
                null -> {
                    // A null value clears the radio check and skips the view and tab updates
                    // below.
                    radioGroup.clearCheck()
                }
                else -> {
                }
            }

            if (dateInfo != null) {
                // The days and months views receive only the start date. The weeks and period
                // views receive the whole DateInfo with its end.
                daysLayout.setSelectedDate(dateInfo.start)
                weeksLayout.setSelectedDate(dateInfo)
                monthsLayout.setSelectedDate(dateInfo.start)
                periodLayout.setSelectedDate(dateInfo)
                // The Range decides the tab: DAY goes to 0, WEEK to 1, MONTH to 2 and NONE to the
                // period tab 3. A range picked in the period view therefore opens that tab again.
                when (dateInfo.range) {
                    Range.DAY -> {
                        tabs.getTabAt(0)?.select()
                    }
                    Range.WEEK -> {
                        tabs.getTabAt(1)?.select()
                    }
                    Range.MONTH -> {
                        tabs.getTabAt(2)?.select()
                    }
                    Range.NONE -> {
                        tabs.getTabAt(3)?.select()
                    }
                }
            }
        }
        // The stored range is replayed only after the observer is registered. The radio button,
        // the views and the tab then open on it through the same path as a new choice.
        val currentRange = calendarDialogViewModel.currentRange
        if (currentRange != null) {
            calendarDialogViewModel.updateFilterData(currentRange)
        }
    }

    /**
     * A null date from a view is ignored, so the filter keeps its last value.
     */
    override fun setCustomDateInfo(date: DateInfo?) {
        if (date != null) {
            calendarDialogViewModel.updateFilterData(date)
        }
    }

    fun setDateSource(dateSource: DateSource) {
        this.dateSource = dateSource
    }

    /**
     * The declaration order of the constants matches the tab positions the observer selects for
     * them.
     */
    enum class Range {
        DAY, WEEK, MONTH, NONE
    }
}
