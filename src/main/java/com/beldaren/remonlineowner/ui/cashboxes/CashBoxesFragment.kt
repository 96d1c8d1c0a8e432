/*
 * Shows the owner's cash boxes as a company section and one section per branch, each with its own
 * total, and puts three summary rows at the top: cash, cashless and overall total. The fragment
 * gets its ViewModel from the hosting activity and watches four LiveData sources: the loading
 * flag, the cash box response, the selected-id filter and the filter-active flag. Whenever the
 * response or the filter changes, applyCashBoxes clears the values layout and rebuilds it from
 * scratch. The filter lives in cashBoxesFilter, and the first successful response fills it with
 * every id so that all boxes show. onResume loads data only when nothing is held yet, a swipe
 * forces a reload, and the toolbar menu opens the filter screen.
 */
package com.beldaren.remonlineowner.ui.cashboxes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.get
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.CashType
import com.beldaren.remonlineowner.extentions.formatCurrency
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBox
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.cashboxes.filter.CashBoxFilterActivity
import timber.log.Timber
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

class CashBoxesFragment : BaseFragment() {

    /**
     * Scoped to the hosting activity through requireActivity(), so the loaded response and filter
     * outlive this fragment's view and are shared with others using the same provider and factory.
     */
    private lateinit var cashBoxesViewModel: CashBoxesViewModel

    /**
     * Container that applyCashBoxes empties and refills on every render; it stays hidden until a
     * render has something to show.
     */
    private lateinit var valuesLayout: LinearLayout

    /**
     * Shown in place of the scroll view when a response has data but no section can be drawn.
     */
    private lateinit var emptyDataFrame: LinearLayout

    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var scrollView: NestedScrollView

    private lateinit var toolbar: Toolbar

    /**
     * Read from shared preferences in FilterObserver; it decides whether amounts show exactly two
     * fraction digits or none.
     */
    private var showCoins : Boolean = false

    /**
     * Ids of the cash boxes to show. Null means not yet chosen, and the first Success response
     * replaces null with every id. An empty set shows the empty frame.
     */
    private var cashBoxesFilter: HashSet<Int>? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // viewModelFactory is asserted non-null, so BaseFragment must have set it before the view
        // is created.
        cashBoxesViewModel = ViewModelProvider(requireActivity(), viewModelFactory!!)
            .get(CashBoxesViewModel::class.java)

        // These observers are attached before the lateinit views below are assigned. That works
        // because LiveData delivers values only once viewLifecycleOwner is started, which happens
        // after this method returns.
        cashBoxesViewModel.getCashBoxesLoadingStatus().observe(viewLifecycleOwner, LoadingObserver())
        cashBoxesViewModel.cashBoxes.observe(viewLifecycleOwner, CashBoxesObserver())

        val view = inflater.inflate(R.layout.fragment_cash_boxes, container, false)

        valuesLayout = view.findViewById(R.id.cashboxes_card_values_layout)
        // Kept hidden until applyCashBoxes draws at least one row.
        valuesLayout.visibility = View.GONE

        emptyDataFrame = view.findViewById(R.id.cashboxes_default_frame)

        swipeRefresh = view.findViewById(R.id.cashboxes_swipe_refresh_layout)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.blue_primary));
        swipeRefresh.setOnRefreshListener(SwipeListener())
        scrollView = view.findViewById(R.id.cashboxes_scroll_frame)

        toolbar = view.findViewById(R.id.cashboxes_toolbar)
        toolbar.inflateMenu(R.menu.cashboxes_menu)
        // The listener does not check which item was clicked, so every item in this menu opens the
        // filter screen.
        toolbar.setOnMenuItemClickListener(ToolbarClickListener())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // FilterObserver re-renders from the cached response, so a filter emission redraws the
        // list without a network request.
        cashBoxesViewModel.getFilterLiveData().observe(viewLifecycleOwner, FilterObserver())
        cashBoxesViewModel.getFilterStateLiveData().observe(viewLifecycleOwner, FilterStateObserver())
    }

    override fun onResume() {
        super.onResume()

        // A load starts only when no response is held. Coming back from the filter screen
        // therefore reuses the cached data and does not refetch.
        if (cashBoxesViewModel.cashBoxes.value == null)
            cashBoxesViewModel.loadCashBoxes()
    }

    /**
     * Handles every toolbar menu click by launching CashBoxFilterActivity and returns true so the
     * click counts as consumed.
     */
    inner class ToolbarClickListener : Toolbar.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem): Boolean {
            val i = Intent(requireContext(), CashBoxFilterActivity::class.java)
            startActivity(i)

            // overridePendingTransition has to follow startActivity directly to replace the
            // default animation with the slide-up one.
            requireActivity().overridePendingTransition(R.transition.transition_down_up, R.transition.no_animation_transition)

            return true
        }
    }

    /**
     * Each emission re-reads the show-coins preference and stores the new filter before
     * re-rendering. A change to that preference therefore takes effect only on the next filter
     * emission. A null emission resets the filter, and the next Success render selects every id
     * again.
     */
    inner class FilterObserver : Observer<HashSet<Int>> {
        override fun onChanged(filter: HashSet<Int>? ) {

            // The preference defaults to false, which shows whole amounts only.
            val prefs = requireActivity().getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
            showCoins = prefs.getBoolean(getString(R.string.prefs_appearance_show_coins), false)

            cashBoxesFilter = filter

            applyCashBoxes(cashBoxesViewModel.cashBoxes.value)
        }
    }

    /**
     * Swaps the filter menu icon between its used and default drawables; a null value leaves the
     * icon unchanged.
     */
    inner class FilterStateObserver : Observer<Boolean> {

        override fun onChanged(active: Boolean?) {
            if (active != null) {
                if (active) {
                    toolbar.menu.findItem(R.id.action_cashbox_filter).icon = resources.getDrawable(R.drawable.ic_filter_used, null)
                } else {
                    toolbar.menu.findItem(R.id.action_cashbox_filter).icon = resources.getDrawable(R.drawable.ic_filter, null)
                }
            }
        }
    }

    inner class SwipeListener : SwipeRefreshLayout.OnRefreshListener {

        /**
         * The spinner is turned on right away. LoadingObserver turns it off when the ViewModel
         * reports that loading has finished.
         */
        override fun onRefresh() {
            swipeRefresh.setRefreshing(true);
            cashBoxesViewModel.loadCashBoxes()
        }

    }

    inner class LoadingObserver : Observer<Boolean> {

        override fun onChanged(loading: Boolean) {
            // The same flag also drives the spinner for loads started from onResume, not only for
            // swipes.
            swipeRefresh.setRefreshing(loading)
        }
    }

    inner class CashBoxesObserver : Observer<ApiResponse<CashBoxStore>>{

        /**
         * Every new response goes through the same render path as a filter change.
         */
        override fun onChanged(remCashBoxes : ApiResponse<CashBoxStore>?) = applyCashBoxes(remCashBoxes)
    }

    /**
     * Builds the amount formatter, handles a Failure by showing an error and returning, fills in
     * the default filter, then redraws every section and summary row. With separators ' ' and ','
     * and RoundingMode.DOWN, 1234.567 renders as "1 234,56" when coins are shown and as "1 234"
     * when they are not, because digits are cut off rather than rounded.
     */
    private fun applyCashBoxes(remCashBoxes : ApiResponse<CashBoxStore>?) {

        Timber.d("CashBoxes changed ... ")

        // Starts from the Locale.US pattern, which groups by three, so only the two separator
        // characters need replacing.
        val decFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols: DecimalFormatSymbols? = decFormat.decimalFormatSymbols
        symbols!!.groupingSeparator = cashBoxesViewModel.getRankSep()
        symbols!!.decimalSeparator = cashBoxesViewModel.getDecSep()
        decFormat.decimalFormatSymbols = symbols

        decFormat.roundingMode = RoundingMode.DOWN
        if (showCoins) {
            decFormat.minimumFractionDigits = 2
            decFormat.maximumFractionDigits = 2
        } else {
            decFormat.minimumFractionDigits = 0
            decFormat.maximumFractionDigits = 0
        }

        // A detached fragment has no context, so it returns before touching any view or resource.
        if (context == null)
            return

        if (remCashBoxes is Failure) {
            Timber.d("ShowSnack")

            // The unauthorized code returns without any message, and any earlier content stays on
            // screen.
            if (remCashBoxes.code != null && remCashBoxes.code == RemAuthenticator.UNAUTHORIZED_CODE) {
                return
            } else if (remCashBoxes.code != null && remCashBoxes.code == 409) {
                (requireActivity() as BaseActivity)
                    .processRequestError(remCashBoxes, view?.findViewById<View>(R.id.cashboxes_coordiantor)!!)
            } else {
                // A string resource id takes priority over the raw error text. message is asserted
                // non-null, so one of the two must be present.
                val message = if (remCashBoxes.stringId != null) getString(remCashBoxes.stringId) else remCashBoxes.errorMessage
                val sb =  Snackbar.make(scrollView, message!!, Snackbar.LENGTH_LONG).setBackgroundTint(resources.getColor(R.color.red100_mobile))
                val sbView = sb.getView()
                // Casting the snackbar's layout params to FrameLayout.LayoutParams and setting
                // gravity TOP moves the snackbar to the top edge instead of the bottom.
                val paramsSb = sbView.layoutParams as FrameLayout.LayoutParams
                paramsSb.gravity = Gravity.TOP
                sbView.layoutParams = paramsSb
                sb.show()
            }

            // Returning here leaves the previously drawn rows untouched after any failure.
            return
        }

        // Any response that is neither Failure nor Success, including null, gives null data, and
        // then neither branch of the render condition below runs.
        val cashBoxes = if (remCashBoxes is Success) remCashBoxes.data else null

        // The default filter is filled only while it is null, and an existing filter is kept as it
        // is. Example: branches holding ids [1, 2] and [3] plus company id 10 give the set {1, 2,
        // 3, 10}.
        if (remCashBoxes is Success && cashBoxesFilter == null) {

            var cbIds : MutableList<Int> = cashBoxes?.cashboxBranches?.flatMap { cashBoxBranch -> cashBoxBranch.cashBoxes.map { cb -> cb.id } }?.toMutableList() ?: mutableListOf()
            cbIds.addAll(cashBoxes?.globalCashBox?.cashBoxes?.map { cb -> cb.id }?.toList() ?: listOf())

            cashBoxesFilter = HashSet<Int>(cbIds)
        }

        Timber.d("CashBoxes changed into $cashBoxes ")

        val filter = cashBoxesFilter

        // Drawing needs data, at least one branch or a company cash box, and a filter that is not
        // empty. Otherwise the else branch shows the empty frame.
        if (cashBoxes != null
            && ((cashBoxes.cashboxBranches != null && cashBoxes.cashboxBranches!!.isNotEmpty()) || cashBoxes.globalCashBox != null )
            && (filter == null || filter.size != 0)
        ) {

            emptyDataFrame.visibility = View.GONE
            scrollView.visibility = View.VISIBLE
            valuesLayout.visibility = View.VISIBLE

            // Old rows are removed because each call rebuilds the whole list instead of updating
            // it.
            valuesLayout.removeAllViews()

            // total sums every selected box across all sections, and totalCash and totalCashless
            // split that same sum by box type.
            var total = 0.0
            var totalCashless = 0.0
            var totalCash = 0.0
            if (cashBoxes.globalCashBox != null && cashBoxes.globalCashBox!!.cashBoxes != null && cashBoxes.globalCashBox!!.cashBoxes!!.isNotEmpty()) {

                var companyCashBoxes = cashBoxes.globalCashBox!!.cashBoxes!!

                // A section is drawn only if at least one of its boxes is in the filter, so fully
                // filtered sections get no header.
                val selectedCashBoxesCount = companyCashBoxes.count { cb -> filter != null && filter!!.contains(cb.id) }
                if (selectedCashBoxesCount > 0) {
                    Timber.d("CashBoxes draw start ... ")

                    val headerFrame = LayoutInflater.from(context).inflate(R.layout.report_card_header, null) as FrameLayout
                    val headerText = headerFrame.getChildAt(0) as TextView
                    headerText.text = resources.getString(R.string.label_company_cashbox)
                    val paramsHeader: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    valuesLayout.addView(headerFrame, paramsHeader)

                    val subHeaderFrame = LayoutInflater.from(context).inflate(R.layout.report_card_subheader_2_columns, null) as FrameLayout
                    val subHeaderLayout = subHeaderFrame[0] as LinearLayout
                    val labelView = subHeaderLayout[0] as TextView
                    labelView.text = resources.getString(R.string.label_cashbox)
                    val sumView = subHeaderLayout[1] as TextView
                    // The ViewModel's currency is preferred; the response's currency is used only
                    // when the ViewModel returns null.
                    sumView.text = resources.getString(R.string.label_sum).formatCurrency(cashBoxesViewModel.getCurrency() ?: cashBoxes.currency, cashBoxesViewModel.isCurrencyLeft())
                    val paramsSubHeader: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    valuesLayout.addView(subHeaderFrame, paramsSubHeader)

                    for (cashBox: CashBox in companyCashBoxes) {
                        if (filter != null && filter!!.contains(cashBox.id)) {

                            val cashBoxView = LayoutInflater.from(context).inflate(R.layout.cashboxes_values_2_columns, null) as FrameLayout
                            val cashBoxLayout = cashBoxView[0] as LinearLayout

                            var icon: Int
                            // Any type that findByValue does not map to CASH, including unknown
                            // types, gets the card icon and counts as cashless.
                            if (CashType.findByValue(cashBox.type) == CashType.CASH) {
                                icon = CashType.CASH.cashBoxIcon
                                totalCash += cashBox.money
                            } else {
                                icon = CashType.CARD.cashBoxIcon
                                totalCashless += cashBox.money
                            }

                            val cashBoxImage = cashBoxLayout[0] as ImageView
                            cashBoxImage.setImageResource(icon)

                            val cashBoxName = cashBoxLayout[1] as TextView
                            cashBoxName.text = cashBox.name

                            val cashBoxMoneyText = cashBoxLayout[2] as TextView
                            cashBoxMoneyText.text =  decFormat.format(cashBox.money)

                            val paramsItem: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            valuesLayout.addView(cashBoxView, paramsItem)

                            total += cashBox.money
                        }
                    }

                    // The company section is processed first while total starts at zero, so at
                    // this point total holds only the company sum and can serve as this section's
                    // footer.
                    val footerView = LayoutInflater.from(context).inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
                    val footerLayout = footerView[0] as LinearLayout
                    val totalLabel = footerLayout[0] as TextView
                    totalLabel.text = resources.getString(R.string.label_total)
                    val totalSumText = footerLayout[1] as TextView
                    totalSumText.text = decFormat.format(total)
                    val paramsFooter: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    valuesLayout.addView(footerView, paramsFooter)

                    val separatorView = LayoutInflater.from(context).inflate(R.layout.report_separator, null)
                    valuesLayout.addView(separatorView)
                }
            }

            // Branch sections follow the company section in the order the response lists them.
            for (branch in cashBoxes.cashboxBranches!!) {
                val selectedCashBoxesCount = branch.cashBoxes.count { cb -> filter != null && filter!!.contains(cb.id) }
                if (selectedCashBoxesCount > 0) {

                    val headerFrame = LayoutInflater.from(context).inflate(R.layout.report_card_header, null) as FrameLayout
                    (headerFrame.getChildAt(0) as TextView).text = branch.name
                    val paramsHeader: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    valuesLayout.addView(headerFrame, paramsHeader)


                    val subHeaderFrame = LayoutInflater.from(context).inflate(R.layout.report_card_subheader_2_columns, null) as FrameLayout
                    val subHeaderLayout = subHeaderFrame[0] as LinearLayout
                    val labelView = subHeaderLayout[0] as TextView
                    labelView.text = resources.getString(R.string.label_cashbox)
                    val sumView = subHeaderLayout[1] as TextView
                    sumView.text = resources.getString(R.string.label_sum).formatCurrency(cashBoxesViewModel.getCurrency() ?: cashBoxes.currency, cashBoxesViewModel.isCurrencyLeft())
                    val paramsSubHeader: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    valuesLayout.addView(subHeaderFrame, paramsSubHeader)

                    // branchTotal resets for each branch and feeds that branch's footer, while
                    // total keeps adding up for the overall summary.
                    var branchTotal = 0.0
                    for (cashBox: CashBox in branch.cashBoxes) {
                        if (filter != null && filter!!.contains(cashBox.id)) {

                            val cashBoxView = LayoutInflater.from(context).inflate(R.layout.cashboxes_values_2_columns, null) as FrameLayout
                            val cashBoxLayout = cashBoxView[0] as LinearLayout

                            var icon: Int
                            // This branch compares the raw type string with CASH.valueString, and
                            // any other string counts as cashless.
                            if (cashBox.type == CashType.CASH.valueString) {
                                icon = R.drawable.ic_cash_small
                                totalCash += cashBox.money
                            } else {
                                icon = R.drawable.ic_cashless_small
                                totalCashless += cashBox.money
                            }

                            val cashBoxImage = cashBoxLayout[0] as ImageView
                            cashBoxImage.setImageResource(icon)

                            val cashBoxName = cashBoxLayout[1] as TextView
                            cashBoxName.text = cashBox.name

                            val cashBoxMoneyText = cashBoxLayout[2] as TextView
                            cashBoxMoneyText.text =  decFormat.format(cashBox.money)

                            val paramsItem: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            valuesLayout.addView(cashBoxView, paramsItem)

                            branchTotal += cashBox.money
                            total += cashBox.money
                        }
                    }

                    val footerView = LayoutInflater.from(context).inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
                    val footerLayout = footerView[0] as LinearLayout
                    val totalLabel = footerLayout[0] as TextView
                    totalLabel.text = resources.getString(R.string.label_total)
                    val totalSumText = footerLayout[1] as TextView
                    totalSumText.text = decFormat.format(branchTotal)
                    val paramsFooter: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    valuesLayout.addView(footerView, paramsFooter)

                    val separatorView = LayoutInflater.from(context).inflate(R.layout.report_separator, null)
                    valuesLayout.addView(separatorView)
                }
            }

            // Summary rows are inserted at the top, so they are added in reverse order
            val separatorView = LayoutInflater.from(context).inflate(R.layout.report_separator, null)
            // After all insertions the top of the list reads: total cash, small separator, total
            // cashless, small separator, overall total, this separator, then the sections.
            valuesLayout.addView(separatorView, 0)

            val footerView = LayoutInflater.from(context).inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
            val footerLayout = footerView[0] as LinearLayout
            val totalLabel = footerLayout[0] as TextView
            // The overall total row carries the currency in its label, because section rows show
            // bare numbers.
            totalLabel.text = resources.getString(R.string.label_total_sum).formatCurrency(cashBoxesViewModel.getCurrency() ?: cashBoxes.currency, cashBoxesViewModel.isCurrencyLeft())
            val totalSumText = footerLayout[1] as TextView
            totalSumText.text = decFormat.format(total)
            val paramsFooter: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            valuesLayout.addView(footerView, 0, paramsFooter)

            val smallSeparatorView = LayoutInflater.from(context).inflate(R.layout.report_separator_small, null)
            valuesLayout.addView(smallSeparatorView, 0)

            val footerView2 = LayoutInflater.from(context).inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
            val footerLayout2 = footerView2[0] as LinearLayout
            val totalLabel2 = footerLayout2[0] as TextView
            totalLabel2.text = resources.getString(R.string.label_total_cashless).formatCurrency(cashBoxesViewModel.getCurrency() ?: cashBoxes.currency, cashBoxesViewModel.isCurrencyLeft())
            val totalSumText2 = footerLayout2[1] as TextView
            totalSumText2.text = decFormat.format(totalCashless)
            val paramsFooter2: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            valuesLayout.addView(footerView2, 0, paramsFooter2)

            val smallSeparatorView2 = LayoutInflater.from(context).inflate(R.layout.report_separator_small, null)
            valuesLayout.addView(smallSeparatorView2, 0)

            val footerView3 = LayoutInflater.from(context).inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
            val footerLayout3 = footerView3[0] as LinearLayout
            val totalLabel3 = footerLayout3[0] as TextView
            totalLabel3.text = resources.getString(R.string.label_total_cash).formatCurrency(cashBoxesViewModel.getCurrency() ?: cashBoxes.currency, cashBoxesViewModel.isCurrencyLeft())
            val totalSumText3 = footerLayout3[1] as TextView
            totalSumText3.text = decFormat.format(totalCash)
            val paramsFooter3: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            valuesLayout.addView(footerView3, 0, paramsFooter3)

        } else if (cashBoxes != null) {
            // The layout is not cleared here. Hiding the scroll view is enough to hide whatever
            // was drawn before.
            emptyDataFrame.visibility = View.VISIBLE
            scrollView.visibility = View.GONE
        }
    }
}
