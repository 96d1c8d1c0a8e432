/*
 * Lets the user choose which cash boxes the cash box filter includes. onCreate reads a snapshot of
 * the cash box store and the saved selection from FilterCashBoxViewModel, without observing
 * either. If no selection was saved, every box starts checked. setFilterUI then builds a header,
 * spacers and one checkbox row per box. Row clicks and the select-all button edit
 * checkedCashBoxes. Done stores the set and whether the filter is active, while back compares the
 * set with its opening copy and asks before discarding changes.
 */
package com.beldaren.remonlineowner.ui.cashboxes.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.ui.BaseActivity
import timber.log.Timber

class CashBoxFilterActivity : BaseActivity() {

    /**
     * Ids that are ticked right now. Row clicks and select-all edit it, and Done saves it.
     */
    private val checkedCashBoxes = HashSet<Int>()
    /**
     * Copy of the selection at opening. Nothing changes it after onCreate, and onBackPressed
     * compares against it.
     */
    private val checkedCashBoxesInitial = HashSet<Int>()
    /**
     * Every checkbox built by setFilterUI, each tagged with its cash box id. Select-all loops over
     * these.
     */
    private val checkBoxes = ArrayList<CheckBox>()
    private var cashBoxes : CashBoxStore? = null
    /**
     * Total number of boxes across all branches plus the global box. It is compared with the
     * checked count to set the filter state and the select-all label.
     */
    private var cashBoxesAllCount = 0
    private lateinit var filterCashBoxViewModel : FilterCashBoxViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_cash_box)

        setStatusBar()

        filterCashBoxViewModel = ViewModelProvider(this, viewModelFactory).get(FilterCashBoxViewModel::class.java)

        // Only a value already present at creation is used. If it is null or not Success, no rows
        // are built and both counts stay 0.
        filterCashBoxViewModel.getCashBoxes().value?.let {
            if(it is Success){
                cashBoxes = it.data
                // A saved selection is restored as it is. A null selection means none was saved,
                // so the run block checks every box instead.
                filterCashBoxViewModel.getCashBoxesFiltered().value?.let { cashBoxIds ->
                    checkedCashBoxes.addAll(cashBoxIds)
                    checkedCashBoxesInitial.addAll(cashBoxIds)
                }
                    ?: run{
                        // Example: branches holding ids [1,2] and [3] plus global [4] give
                        // [1,2,3,4], all checked.
                        val boxes = cashBoxes?.cashboxBranches?.flatMap { it.cashBoxes.map { it.id } }?.toMutableList() ?: mutableListOf()
                        boxes.addAll(cashBoxes?.globalCashBox?.cashBoxes?.map { it.id } ?: listOf())
                        checkedCashBoxes.addAll(boxes)
                        checkedCashBoxesInitial.addAll(boxes)
                    }
                // Must come after the sets are filled, because each checkbox takes its first state
                // from checkedCashBoxes.
                setFilterUI(it.data)
                it.data?.cashboxBranches?.forEach {
                    cashBoxesAllCount += it.cashBoxes.size
                }
                cashBoxesAllCount += it.data?.globalCashBox?.cashBoxes?.size ?: 0
            }
        }

        findViewById<TextView>(R.id.filter_cashbox_button_done).setOnClickListener {
            Timber.d("Saving cashBoxes filtered: ${checkedCashBoxes.size}")
            Timber.d("Saving all cashBoxes: $cashBoxesAllCount")
            // Active means not every box is checked. With 4 boxes and 3 checked this passes true.
            // With all 4 checked it passes false.
            filterCashBoxViewModel.setFilterState(checkedCashBoxes.size != cashBoxesAllCount)
            filterCashBoxViewModel.setFilteredCashBoxes(checkedCashBoxes)
            finish()
            // Called after finish so the closing uses these animations.
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }

        // The tag records whether the next press turns everything off. It is true when all boxes
        // are checked, and also when both counts are 0.
        findViewById<FrameLayout>(R.id.filter_cashboxes_button_select_all).tag = cashBoxesAllCount == checkedCashBoxes.size

        if (cashBoxesAllCount == checkedCashBoxes.size) {
            findViewById<TextView>(R.id.filter_cashbosex_select_all_text).text = resources.getString(R.string.button_turn_off_all)
        } else {
            findViewById<TextView>(R.id.filter_cashbosex_select_all_text).text = resources.getString(R.string.button_turn_on_all)
        }

        findViewById<FrameLayout>(R.id.filter_cashboxes_button_select_all).setOnClickListener {
            // The tag is read at click time. The loop updates the tag and label for each checkbox,
            // so with an empty checkBoxes list neither changes.
            val turnOff = it.tag as Boolean
            if (turnOff) {
                checkBoxes.forEach { checkBox ->
                    val id = checkBox.tag as Int
                    checkedCashBoxes.remove(id)
                    checkBox.isChecked = false
                    it.tag = false
                    findViewById<TextView>(R.id.filter_cashbosex_select_all_text).text = resources.getString(R.string.button_turn_on_all)
                }
            } else {
                checkBoxes.forEach { checkBox ->
                    val id = checkBox.tag as Int
                    checkedCashBoxes.add(id)
                    checkBox.isChecked = true
                    it.tag = true
                    findViewById<TextView>(R.id.filter_cashbosex_select_all_text).text = resources.getString(R.string.button_turn_off_all)
                }
            }
        }
    }

    /**
     * Appends rows to filter_cashbox_container and does nothing for a null store. It is called
     * once, so repeated calls would add duplicate rows.
     */
    private fun setFilterUI(cashBoxes : CashBoxStore?) {

        if (cashBoxes != null) {

            // With neither a global cash box nor branches, no rows are built. checkBoxes then
            // stays empty, so select-all changes no checkbox.
            if (cashBoxes.globalCashBox == null && cashBoxes.cashboxBranches.isEmpty()) {
                findViewById<LinearLayout>(R.id.filter_cashbox_container).visibility = View.GONE
                return
            } else {
                findViewById<LinearLayout>(R.id.filter_cashbox_container).visibility = View.VISIBLE
            }

            // The company section is built only when there is a global cash box.
            if (cashBoxes.globalCashBox != null) {
                //add global tag

                val headerGlobal = LayoutInflater.from(this).inflate(R.layout.item_cashbox_filter_header, null)
                (headerGlobal as FrameLayout).getChildAt(0).apply {
                    (this as TextView).text = resources.getString(R.string.label_company_cashbox)
                }
                findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(headerGlobal)

                //add spacing header

                val spacingHeader = LayoutInflater.from(this).inflate(R.layout.item_spacing_header_narrow, null)
                findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(spacingHeader)

                // globalCashBox was checked for null just above.
                cashBoxes.globalCashBox!!.cashBoxes.forEach { cashbox ->

                    val view = LayoutInflater.from(this).inflate(R.layout.item_cashbox_with_checkbox, null)
                    (view as LinearLayout).getChildAt(0).apply {
                        (this as TextView).text = cashbox.name
                    }
                    // Child 0 of the row layout is the name and child 1 is the CheckBox. The id
                    // tag is read by the click handler and by select-all.
                    view.getChildAt(1).apply {
                        (this as CheckBox).isChecked = checkedCashBoxes.contains(cashbox.id)
                        this.tag = cashbox.id
                        checkBoxes.add(this)
                    }

                    // The toggle reads the checkbox's current state and flips both the checkbox
                    // and the set, keeping the two paired.
                    view.setOnClickListener { it ->
                        val checkBox = (it as LinearLayout).getChildAt(1) as CheckBox
                        val id = checkBox.tag as Int
                        Timber.d("Setting cashbox to filtered: $id")
                        if (!checkBox.isChecked) {
                            checkedCashBoxes.add(id)
                            checkBox.isChecked = true
                        } else {
                            checkedCashBoxes.remove(id)
                            checkBox.isChecked = false
                        }
                    }

                    val param = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(view, param)
                }

                val spacingFooter = LayoutInflater.from(this).inflate(R.layout.item_spacing_footer, null)
                findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(spacingFooter)
            }

            // Each branch gets its own header with the branch name, followed by rows built the
            // same way as in the global section.
            cashBoxes.cashboxBranches.forEach {branch ->

                val headerBranch = LayoutInflater.from(this).inflate(R.layout.item_cashbox_filter_header, null)
                (headerBranch as FrameLayout).getChildAt(0).apply {
                    (this as TextView).text = branch.name
                }
                findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(headerBranch)

                val spacingHeaderBranch = LayoutInflater.from(this).inflate(R.layout.item_spacing_header_narrow, null)
                findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(spacingHeaderBranch)

                branch.cashBoxes.forEach { cashbox ->

                    val view = LayoutInflater.from(this).inflate(R.layout.item_cashbox_with_checkbox, null)
                    (view as LinearLayout).getChildAt(0).apply {
                        (this as TextView).text = cashbox.name
                    }
                    view.getChildAt(1).apply {
                        // Adding to checkBoxes before setting the state, unlike the global
                        // section, gives the same result.
                        checkBoxes.add(this as CheckBox)
                        this.isChecked = checkedCashBoxes.contains(cashbox.id)
                        this.tag = cashbox.id
                    }

                    view.setOnClickListener { it ->
                        val checkBox = (it as LinearLayout).getChildAt(1) as CheckBox
                        val id = checkBox.tag as Int
                        Timber.d("Setting cashbox to filtered: $id")
                        if (!checkBox.isChecked) {
                            checkedCashBoxes.add(id)
                            checkBox.isChecked = true
                        } else {
                            checkedCashBoxes.remove(id)
                            checkBox.isChecked = false
                        }
                    }

                    val param = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(view, param)
                }

                val spacingFooterBranch = LayoutInflater.from(this).inflate(R.layout.item_spacing_footer, null)
                findViewById<LinearLayout>(R.id.filter_cashbox_container).addView(spacingFooterBranch)

            }
        }
    }

    /**
     * Back closes directly only when the selection matches the one at opening. Otherwise the user
     * is asked to confirm.
     */
    override fun onBackPressed() {
        Timber.d("BackPressed!!!")
        // True here means unchanged. Different sizes always mean a change. With
        // equal sizes, the sets match only if every initial id is still present. For example,
        // {1,2} to {1,3} has equal sizes but 2 is missing, so the warning shows.
        var filterUnchanged = checkedCashBoxesInitial.size == checkedCashBoxes.size
        Timber.d("comparing : ${checkedCashBoxesInitial.size} - ${checkedCashBoxes.size}")
        if (!filterUnchanged) {
            showWarning()
        } else {
            // Reached only with equal sizes. Any initial id now missing marks the filter as
            // changed.
            checkedCashBoxesInitial.forEach {
                if(!checkedCashBoxes.contains(it)){
                    filterUnchanged = false
                }
            }

            if(filterUnchanged){
                super.onBackPressed()
                overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
            } else {
                showWarning()
            }
        }
    }

    /**
     * Cancel keeps the screen and its edits. Close finishes without calling the view model, so
     * unsaved edits are dropped.
     */
    private fun showWarning() {
        AlertDialog.Builder(this)
            .setTitle(R.string.label_close_filter_alert_title)
            .setMessage(R.string.label_close_filter_alert_subtitle)
            .setNegativeButton(R.string.button_cancel) { dialog, which ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.button_close) { dialog, which ->
                finish()
                overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
            }
            .show()
    }

}
