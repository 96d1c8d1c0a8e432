/*
 * Lets the user edit the reviews filter's branch selection, then commit it or drop it through
 * FilterReviewsViewModel. FilterObserver takes the baseline values from the first filter emission
 * and copies every emission into the current selection. The location picker and the reset button
 * both feed processLocationsResult, which compares the new selection with the baseline and sends
 * it to the view model when it differs. Done saves and closes; back asks for confirmation while a
 * change flag is set.
 */
package com.beldaren.remonlineowner.ui.rates.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import timber.log.Timber

class FilterReviewsActivity : BaseActivity() {

    /**
     * Null until onCreate assigns it; every use goes through a safe call, so calls made before
     * then do nothing.
     */
    private var ratesFilterViewModel: FilterReviewsViewModel? = null

    /**
     * The picker's result is fed straight into processLocationsResult. A cancelled picker yields
     * null, which keeps the current pick.
     */
    private val locationsFilterLauncher = registerForActivityResult(FilterLocationsContract()) {
        it?.let { processLocationsResult(it) }
    }

    //Old states to check for changes
    private var oldFrom: Int? = null
    private var oldTo: Int? = null
    /**
     * Set only by the first observer emission, so later emissions never move the baseline that
     * processLocationsResult compares against.
     */
    private var oldLocations: ArrayList<Int>? = null

    //Current state
    private var locationsToChange = arrayListOf<Int>()

    //Results awaiting submission
    private var changesMadeMarks = false
    /**
     * Either flag makes a back press show the discard warning and lets saveResults call
     * applyChanges.
     */
    private var changesMadeLocations = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_reviews)
        setStatusBar()

        ratesFilterViewModel = ViewModelProvider(this, viewModelFactory)
                .get(FilterReviewsViewModel::class.java)

        ratesFilterViewModel?.reviewsFilterLiveData?.observe(this, FilterObserver())

        findViewById<LinearLayout>(R.id.rates_filter_button_location).setOnClickListener {
            // The result comes back through locationsFilterLauncher's callback.
            locationsFilterLauncher.launch(FilterParameterActivity.PARAMETER_LOCATION)
            overridePendingTransition(R.transition.transition_right_left,
                    R.transition.no_animation_transition)
        }


        findViewById<TextView>(R.id.rates_filter_button_done).setOnClickListener {
            // saveResults runs before finish so the active state and applyChanges reach the use
            // case while the activity is still alive.
            saveResults()
            finish()
            overridePendingTransition(R.transition.no_animation_transition,
                    R.transition.transition_up_down)
        }

        findViewById<FrameLayout>(R.id.rates_filter_reset).setOnClickListener {
            // Reset selects every known branch; with a null branch list the empty array is used,
            // and the hint then shows the not-selected label.
            val allBranchesIds = ratesFilterViewModel?.branches?.map { it.id }?.toIntArray()
            processLocationsResult(allBranchesIds ?: intArrayOf())
            // This runs after the checkReset inside processLocationsResult, so the button stays
            // hidden even when that check would show it, as with a null branch list.
            it.visibility = View.GONE
        }
    }

    /**
     * Marks a change when there is no baseline yet or the sizes differ; otherwise it sorts both
     * lists in place and compares them element by element. For example, baseline [3, 1] and result
     * [1, 3] both sort to [1, 3], so no change is recorded.
     */
    private fun processLocationsResult(result: IntArray) {
        locationsToChange = ArrayList(result.asList())
        val locationsSize: Int = locationsToChange.size
        changesMadeLocations = if (oldLocations == null || locationsSize != oldLocations!!.size) {
            true
        } else {
            oldLocations!!.sort()
            locationsToChange.sort()
            var changesMade = false
            for (i in oldLocations!!.indices) {
                if (oldLocations!![i] != locationsToChange[i]) {
                    changesMade = true
                    break
                }
            }
            changesMade
        }

        if (changesMadeLocations) {
            ratesFilterViewModel?.setBranches(locationsToChange)
        }

        // A null branch list never matches a size, so the hint then shows the count.
        if (locationsSize == ratesFilterViewModel?.branches?.size)
            setLocationsHintText(-1)
        else
            setLocationsHintText(locationsToChange.size)
        checkReset()
    }

    /**
     * -1 shows the all label, 0 the not-selected label, and any other count as digits, e.g. 3
     * gives "3".
     */
    private fun setLocationsHintText(howManySelected: Int) {
        val amount: String = when (howManySelected) {
            -1 -> {
                resources.getString(R.string.label_all)
            }
            0 -> {
                resources.getString(R.string.label_not_selected)
            }
            else -> {
                "$howManySelected"
            }
        }
        findViewById<TextView>(R.id.rates_filter_location_text).text = amount
    }

    override fun onBackPressed() {
        if (changesMadeMarks || changesMadeLocations) {
            showWarning()
        } else {
            super.onBackPressed()
            overridePendingTransition(R.transition.no_animation_transition,
                    R.transition.transition_up_down)
        }
    }

    /**
     * Compares counts only: a selection with as many ids as there are branches hides the reset
     * button.
     */
    private fun checkReset() {
        if (locationsToChange.size == ratesFilterViewModel?.branches?.size)
            findViewById<FrameLayout>(R.id.rates_filter_reset).visibility = View.GONE
        else
            findViewById<FrameLayout>(R.id.rates_filter_reset).visibility = View.VISIBLE
    }

    private fun showWarning() {
        AlertDialog.Builder(this)
                .setTitle(R.string.label_close_filter_alert_title)
                .setMessage(R.string.label_close_filter_alert_subtitle)
                .setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.button_close
                ) { _, _ ->
                    ratesFilterViewModel?.discardChanges()
                    // discardChanges runs before finish, so the use case drops pending edits
                    // before the screen closes.
                    finish()
                }
                .show()
    }

    private fun saveResults() {
        // A selection that covers every branch, judged by count, is stored as an inactive filter.
        if (locationsToChange.size == ratesFilterViewModel?.branches?.size) {
            ratesFilterViewModel?.setFilterActive(false)
        } else
            ratesFilterViewModel?.setFilterActive(true)


        // setFilterActive above runs on every save, while applyChanges runs only when a change
        // flag is set.
        if (changesMadeMarks || changesMadeLocations)
            ratesFilterViewModel?.applyChanges()
    }

    /**
     * Each emission resets the current selection, the hint and the reset button from the filter's
     * branch ids.
     */
    inner class FilterObserver : Observer<ReviewsFilterEntity> {
        override fun onChanged(filter: ReviewsFilterEntity) {
            if (oldLocations == null)
                oldLocations = ArrayList(filter.branchIds)
            if (oldFrom == null) {
                oldFrom = filter.markFrom
                oldTo = filter.markTo
            }

            val locationsSize = filter.branchIds.size
            if (locationsSize == ratesFilterViewModel?.branches?.size) {
                setLocationsHintText(-1)
            } else
                setLocationsHintText(filter.branchIds.size)
            locationsToChange = ArrayList(filter.branchIds)
            checkReset()
        }
    }

    /**
     * Anything other than an OK result with data gives (0, 5), and missing extras fall back to 0
     * and 5.
     */
    class FilterStarsContract : ActivityResultContract<Int, Pair<Int, Int>>() {
        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, FilterParameterActivity::class.java).apply {
                putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Pair<Int, Int> {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val from = intent.getIntExtra(FilterParameterActivity.RETURN_FIRST_RATE_KEY, 0)
                val to = intent.getIntExtra(FilterParameterActivity.RETURN_SECOND_RATE_KEY, 5)
                Timber.d("Filter stars returned: " + Pair(from, to))
                return Pair(from, to)
            }
            return Pair(0, 5)
        }

    }

    class FilterLocationsContract : ActivityResultContract<Int, IntArray?>() {
        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, FilterParameterActivity::class.java).apply {
                putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            }
        }

        /**
         * An OK result without the locations extra gives an empty array, which selects nothing;
         * cancelling gives null, which the launcher callback ignores.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
            return if (resultCode == Activity.RESULT_OK && intent != null)
                intent.getIntArrayExtra(FilterParameterActivity.RETURN_LOCATIONS_KEY) ?: intArrayOf()
            else
                null
        }
    }
}
