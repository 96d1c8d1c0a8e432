/*
 * Lets the user narrow a report by branches and order types, each chosen on a separate picker
 * screen started through an activity-result contract. Picked ids come back as int arrays. They are
 * compared, regardless of order, with the values from the view model's first filter emission, and
 * they are staged in the view model when they differ. Done commits staged changes and sets the
 * filter-active flag. Back with staged changes asks before discarding them. Hint labels show the
 * all label, the not-selected label or a count, with -1 standing for all.
 */
package com.beldaren.remonlineowner.ui.report.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import timber.log.Timber

class FilterReportActivity : BaseActivity() {

    /**
     * Launchers are registered as properties so that registration happens before the activity
     * starts. A null result means the picker returned without RESULT_OK and leaves the current
     * pick untouched.
     */
    private val orderTypesFilterLauncher: ActivityResultLauncher<Int> = registerForActivityResult(FilterOrdersContract()) { result ->
        result?.let { processOrderTypesResult(it) }
    }
    private val locationsFilterLauncher: ActivityResultLauncher<Int> = registerForActivityResult(FilterLocationsContract()) { result ->
        result?.let { processLocationsResult(it) }
    }

    private var reportfilterViewModel: FilterReportViewModel? = null
    /**
     * Baselines are filled from the first filter emission only, so change detection compares
     * against the state the screen opened with. While a baseline is still null, its size never
     * matches, so any pick counts as a change.
     */
    private var oldLocations: ArrayList<Int>? = null
    private var oldOrderTypes: ArrayList<Int>? = null
    /**
     * These flags are set by the process methods, and they decide both the Back warning and
     * whether Done commits anything.
     */
    private var changesMadeOrderTypes = false
    private var changesMadeLocations = false
    /**
     * The current pick is replaced wholesale by each picker result, reset or filter emission.
     */
    private var locationsToChange = ArrayList<Int>()
    private var orderTypesToChange = ArrayList<Int>()

    companion object {
        const val REPORT_FILTER_RESULT = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_report)

        setStatusBar()

        reportfilterViewModel = ViewModelProvider(this, viewModelFactory).get(FilterReportViewModel::class.java)
        // The observer fills the baselines, the current picks and both hint texts.
        reportfilterViewModel?.reportFilterLiveData?.observe(this, FilterObserver())

        findViewById<LinearLayout>(R.id.report_filter_button_location).setOnClickListener {
            locationsFilterLauncher.launch(FilterParameterActivity.PARAMETER_LOCATION)
            overridePendingTransition(R.transition.transition_right_left, R.transition.no_animation_transition)
        }

        findViewById<LinearLayout>(R.id.report_filter_button_order_type).setOnClickListener {
            orderTypesFilterLauncher.launch(FilterParameterActivity.PARAMETER_ORDER_TYPE)
            overridePendingTransition(R.transition.transition_right_left, R.transition.no_animation_transition)
        }

        findViewById<TextView>(R.id.report_filter_button_done).setOnClickListener {
            saveResults()
            finish()
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }

        // Reset sends the full id lists through the same path as a picker result, so they are
        // compared with the baseline and staged if they differ. A null full list becomes an empty
        // array, which reads as nothing selected.
        findViewById<FrameLayout>(R.id.report_filter_reset).setOnClickListener {
            val allLocations = reportfilterViewModel?.branches?.map { it.id }?.toIntArray()
            processLocationsResult(allLocations ?: IntArray(0))

            val allOrderTypes = reportfilterViewModel?.allOrderTypes?.map { it.id }?.toIntArray()
            processOrderTypesResult(allOrderTypes ?: IntArray(0))

            // The reset control is hidden unconditionally, overriding whatever checkReset decided
            // during the two calls above.
            it.visibility = View.GONE
        }
    }

    /**
     * A pick counts as changed when its size differs from the baseline, or when both lists, sorted
     * ascending, differ at any index. For example, baseline [3,1] and pick [1,2] sort to [1,3] and
     * [1,2] and differ at index 1. Duplicates count as separate entries. Sorting reorders
     * oldLocations in place, but it is only ever compared after sorting.
     */
    private fun processLocationsResult(result: IntArray) {
        locationsToChange = ArrayList(result.asList())
        Timber.d("1")
        changesMadeLocations = if (locationsToChange.size != oldLocations?.size) {
            Timber.d("2")
            Timber.d("3")
            true
        } else {
            Timber.d("4")
            var changes = false
            // An empty baseline gives lastIndex -1, so 0..-1 is an empty range and two empty lists
            // count as unchanged.
            val lastIndex = oldLocations?.size?.minus(1)
            oldLocations?.sort()
            locationsToChange.sort()
            if (lastIndex != null) {
                for (i in 0..lastIndex) {
                    Timber.d("5")
                    if (oldLocations!![i] != locationsToChange[i]) {
                        Timber.d("6")
                        changes = true
                        break
                    }
                }
            }
            changes
        }
        // Only a pick that differs from the baseline reaches the view model.
        if (changesMadeLocations) {
            Timber.d("7")
            reportfilterViewModel?.setBranches(locationsToChange)
        }
        // The count equals the number of known branches, e.g. 5 of 5, gives -1, shown as all; 3 of
        // 5 gives 3. Only counts are compared, not ids.
        val soloValue = if (locationsToChange.size == reportfilterViewModel?.branches?.size) {
            -1
        } else {
            locationsToChange.size
        }
        setLocationsHintText(soloValue)
        checkReset()
    }

    /**
     * This mirrors processLocationsResult for order types: a sorted, size-first comparison with
     * the baseline, staging on change, then the hint and reset visibility.
     */
    private fun processOrderTypesResult(result: IntArray) {
        orderTypesToChange = ArrayList(result.asList())
        changesMadeOrderTypes = if (orderTypesToChange.size != oldOrderTypes?.size) {
            true
        } else {
            var changes = false
            val lastIndex = oldOrderTypes?.size?.minus(1)
            oldOrderTypes?.sort()
            orderTypesToChange.sort()
            lastIndex?.let {
                for (i in 0..it) {
                    if (oldOrderTypes!![i] != orderTypesToChange[i]) {
                        changes = true
                        break
                    }
                }
            }
            changes
        }
        if (changesMadeOrderTypes) {
            reportfilterViewModel?.setOrdersTypes(orderTypesToChange)
        }
        val soloValue = if (orderTypesToChange.size == reportfilterViewModel?.allOrderTypes?.size) {
            -1
        } else {
            orderTypesToChange.size
        }
        setOrderTypesHintText(soloValue)
        checkReset()
    }

    /**
     * Reset is shown unless both picks are as large as their full lists. A null full list never
     * equals an Int size, so it keeps reset visible.
     */
    private fun checkReset() {
        if (orderTypesToChange.size == reportfilterViewModel?.allOrderTypes?.size && locationsToChange.size == reportfilterViewModel?.branches?.size) {
            findViewById<FrameLayout>(R.id.report_filter_reset).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.report_filter_reset).visibility = View.VISIBLE
        }
    }

    /**
     * -1 shows the all label, 0 shows the not-selected label, and any other value is shown as a
     * plain count.
     */
    private fun setLocationsHintText(locations: Int) {
        findViewById<TextView>(R.id.report_filter_location_text).text = when (locations) {
            -1 -> {
                resources.getString(R.string.label_all)
            }
            0 -> {
                resources.getString(R.string.label_not_selected)
            }
            else -> {
                locations.toString()
            }
        }
    }

    private fun setOrderTypesHintText(orderTypes: Int) {
        findViewById<TextView>(R.id.report_filter_order_type_text).text = when (orderTypes) {
            -1 -> {
                resources.getString(R.string.label_all)
            }
            0 -> {
                resources.getString(R.string.label_not_selected)
            }
            else -> {
                orderTypes.toString()
            }
        }
    }

    override fun onBackPressed() {
        // Any staged change in either pick sends Back to a confirmation dialog instead of closing.
        if (changesMadeOrderTypes || changesMadeLocations) {
            showWarning()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }
    }

    private fun showWarning() {
        // Confirming discards staged changes in the view model and closes without setting a
        // result. Cancel only dismisses the dialog.
        AlertDialog.Builder(this).setTitle(R.string.label_close_filter_alert_title)
                .setMessage(R.string.label_close_filter_alert_subtitle)
                .setNegativeButton(R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                }.setPositiveButton(R.string.button_close) { _, _ ->
                    reportfilterViewModel?.discardChanges()
                    finish()
                }.show()
    }

    /**
     * The filter is marked inactive only when both picks match their full-list sizes; the flag is
     * written on every Done. Staged changes are committed, and RESULT_OK returned, only when a
     * pick changed.
     */
    private fun saveResults() {
        val isBranchesFilterOff = locationsToChange.size == reportfilterViewModel?.branches?.size
        if (isBranchesFilterOff) {
            if (orderTypesToChange.size == reportfilterViewModel?.allOrderTypes?.size) {
                reportfilterViewModel?.setFilterActive(false)
            } else {
                reportfilterViewModel?.setFilterActive(true)
            }
        } else {
            reportfilterViewModel?.setFilterActive(true)
        }

        if (changesMadeOrderTypes || changesMadeLocations) {
            setResult(Activity.RESULT_OK)
            reportfilterViewModel?.applyChanges()
        }
    }

    /**
     * Both contracts open the same screen and differ only in which extra they read. A non-OK
     * result returns null, which keeps the current pick; a missing extra returns an empty array.
     */
    class FilterOrdersContract : ActivityResultContract<Int, IntArray?>() {
        /**
         * The picker receives which parameter to edit through PARAMETER_KEY.
         */
        override fun createIntent(context: Context, input: Int): Intent {
            val intent = Intent(context, FilterParameterActivity::class.java)
            intent.putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getIntArrayExtra(FilterParameterActivity.RETURN_ORDER_TYPES_KEY) ?: IntArray(0)
            } else {
                null
            }
        }
    }

    /**
     * This contract reads RETURN_LOCATIONS_KEY instead of RETURN_ORDER_TYPES_KEY.
     */
    class FilterLocationsContract : ActivityResultContract<Int, IntArray?>() {
        override fun createIntent(context: Context, input: Int): Intent {
            val intent = Intent(context, FilterParameterActivity::class.java)
            intent.putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getIntArrayExtra(FilterParameterActivity.RETURN_LOCATIONS_KEY) ?: IntArray(0)
            } else {
                null
            }
        }
    }

    inner class FilterObserver : Observer<OrderFilterEntity> {
        /**
         * Each emission overwrites the current picks and hints, but only the first fills the
         * baselines. For example, 4 branch ids out of 4 known show the all label, while 2 out of 4
         * show 2.
         */
        override fun onChanged(filter: OrderFilterEntity) {
            if (oldLocations == null) oldLocations = ArrayList(filter.branchIds)
            if (oldOrderTypes == null) oldOrderTypes = ArrayList(filter.orderTypes)

            setLocationsHintText(if (filter.branchIds.size == reportfilterViewModel?.branches?.size) -1 else filter.branchIds.size)
            locationsToChange = ArrayList(filter.branchIds)
            Timber.d("Incoming order types: $filter - \n ${reportfilterViewModel?.allOrderTypes}")
            setOrderTypesHintText(if (filter.orderTypes.size == reportfilterViewModel?.allOrderTypes?.size) -1 else filter.orderTypes.size)
            orderTypesToChange = ArrayList(filter.orderTypes)
            checkReset()
        }
    }
}
