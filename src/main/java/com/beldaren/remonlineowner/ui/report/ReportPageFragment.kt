/*
 * Shows one page of a paged report. Each instance is bound to a position index, and all pages
 * share one activity-scoped ReportViewModel that loads and holds report data for each position.
 * onCreateView binds the views and subscribes to the view model's position, filter, loading and
 * data streams. It starts a load only when nothing is held yet for the position. Each new
 * ApiResponse reaches ReportObserver, which either shows an error or restyles the six summary
 * badges, writes their totals and rebuilds the detail card row by row. Pull-to-refresh and every
 * filter change after the first call loadReport for the same position, and the loading stream
 * drives the refresh spinner.
 */
package com.beldaren.remonlineowner.ui.report

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.formatCurrency
import com.beldaren.remonlineowner.extentions.formatNumber
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

/**
 * Create it through newInstance so the position argument is present. It needs viewModelFactory
 * from BaseFragment to be set before onCreateView runs. On a 409 error it casts its host to
 * BaseActivity, so the host activity must extend that class.
 */
class ReportPageFragment : BaseFragment() {

    /**
     * Index of this page, used as the key for every per-position call on the view model:
     * getPositionLiveData, getLoadingStatus, getData, getDates and loadReport. It is set first
     * from the arguments in onCreate and is then overwritten by PositionObserver. It stays 0 when
     * no argument was stored.
     */
    private var position: Int = 0
    /**
     * Turned on by the first FilterObserver callback so that this delivery is not treated as a
     * change. The field belongs to the fragment, not to its view. After the view is recreated, the
     * first callback to the new observer already finds it true and reloads.
     */
    private var filterObserved: Boolean = false
    /**
     * Assigned in onCreateView from the activity's ViewModelProvider, so nothing may use it before
     * that call. Sibling pages in the same activity get the same instance.
     */
    private lateinit var reportViewModel: ReportViewModel

    /**
     * Value texts of the six summary badges, in order: created, jobs-for, closed, payback, cash
     * total and profit. ReportObserver writes a total into each of them and recolors them
     * according to the period.
     */
    private lateinit var reportCreatedText: TextView
    private lateinit var reportJobsForText: TextView
    private lateinit var reportClosedText: TextView
    private lateinit var reportPaybackText: TextView
    private lateinit var reportCashTotalText: TextView
    private lateinit var reportProfitText: TextView
    /**
     * Container of the detail card rows. ReportObserver empties it on every render that is not a
     * Failure and appends header, row, footer and separator views in section order.
     */
    private lateinit var reportCardValues: LinearLayout
    /**
     * The spinner is switched on by SwipeListener and is otherwise set by LoadingObserver from the
     * view model's loading status.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var calendarTrigger: MutableLiveData<Boolean>
    private lateinit var emptyDataFrame: LinearLayout
    /**
     * Anchor view for error snackbars and for the 409 handler. It is hidden whenever the rendered
     * report is null.
     */
    private lateinit var mainFrame: RelativeLayout
    /**
     * Written only by setTitleAndSubtitle.
     */
    private lateinit var subtitle: TextView
    /**
     * Shown and hidden together with mainFrame at the end of each render.
     */
    private lateinit var reportDetailView: CardView

    /**
     * Background, icon and title views of the six badges. Every render switches each badge between
     * two styles, chosen by isDateTillToday: an outlined background with colored content, or a
     * filled background with white content.
     */
    private lateinit var badgeCreatedBackground: RelativeLayout
    private lateinit var badgeJobsForBackground: RelativeLayout
    private lateinit var badgeClosedBackground: RelativeLayout
    private lateinit var badgePaybackBackground: RelativeLayout
    private lateinit var badgeCashTotalBackground: RelativeLayout
    private lateinit var badgeProfitBackground: RelativeLayout
    private lateinit var badgeCreatedIcon: ImageView
    private lateinit var badgeJobsForIcon: ImageView
    private lateinit var badgeClosedIcon: ImageView
    private lateinit var badgePaybackIcon: ImageView
    private lateinit var badgeCashTotalIcon: ImageView
    private lateinit var badgeProfitIcon: ImageView
    private lateinit var badgeCreatedTitleText: TextView
    private lateinit var badgeJobsForTitleText: TextView
    private lateinit var badgeClosedTitleText: TextView
    private lateinit var badgePaybackTitleText: TextView
    private lateinit var badgeCashTotalTitleText: TextView
    private lateinit var badgeProfitTitleText: TextView
    /**
     * Read again from shared preferences on every report emission. True gives money amounts
     * exactly two fraction digits, and false gives none.
     */
    private var showCoins: Boolean = false

    /**
     * Keeps position in step with the view model's value for this page, so later loads, date
     * checks and renders use that value.
     */
    inner class PositionObserver : Observer<Int> {
        override fun onChanged(t: Int?) {
            position = t!!
        }
    }

    /**
     * Reloads this page's report when the shared report filter changes. The reload applies only to
     * this page's position, so each page reacts on its own.
     */
    inner class FilterObserver : Observer<OrderFilterEntity> {
        override fun onChanged(filter: OrderFilterEntity?) {
            // LiveData hands an already-set value to a new observer once that observer becomes
            // active. The first callback therefore reflects the existing filter rather than a
            // change. Skipping it stops the initial load in onCreateView from being doubled.
            if (!filterObserved) {
                filterObserved = true
            } else {
                // Uses the current position, which PositionObserver may have replaced after
                // creation.
                reportViewModel.loadReport(position)
            }
        }
    }

    /**
     * Restores the page index before any view work, so onCreateView can key its subscriptions by
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 when the key is absent. Without any arguments, position keeps
        // its previous value.
        arguments?.let {
            position = it.getInt(POSITION_ARG)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Scoping the provider to requireActivity() makes every ReportPageFragment in the activity
        // share one ReportViewModel and the data it holds. A page whose view is recreated can
        // therefore show what was already loaded.
        reportViewModel =
            ViewModelProvider(requireActivity(), viewModelFactory!!).get(ReportViewModel::class.java)
        // Every observer is tied to viewLifecycleOwner, so LiveData removes it when the view is
        // destroyed. Each onCreateView adds a fresh set without piling up observers from earlier
        // views.
        reportViewModel.getPositionLiveData(position).observe(
            viewLifecycleOwner, PositionObserver()
        )
        // Feeds FilterObserver, the only trigger in this class that reloads after a filter change.
        reportViewModel.getReportFilterLiveData().observe(
            viewLifecycleOwner, FilterObserver()
        )
        calendarTrigger = reportViewModel.getCalendarTrigger()
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView =
            inflater.inflate(R.layout.fragment_report_page, container, false)

        swipeRefresh = rootView.findViewById(R.id.report_swipe_refresh_layout)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.blue_primary))
        // A swipe reloads the current position through SwipeListener.
        swipeRefresh.setOnRefreshListener(SwipeListener())

        // Every lateinit view field is bound here, before the data observer is registered, because
        // ReportObserver writes into all of them.
        reportCreatedText = rootView.findViewById(R.id.report_badge_created_value)
        reportDetailView = rootView.findViewById(R.id.reports_detail_card)
        reportJobsForText = rootView.findViewById(R.id.report_badge_jobs_for_value)
        reportClosedText = rootView.findViewById(R.id.report_badge_closed_value)
        reportPaybackText = rootView.findViewById(R.id.report_badge_payback_value)
        reportCashTotalText = rootView.findViewById(R.id.report_badge_cash_total_value)
        reportProfitText = rootView.findViewById(R.id.report_badge_profit_value)
        reportCardValues = rootView.findViewById(R.id.report_card_values_layout)
        emptyDataFrame = rootView.findViewById(R.id.report_default_frame)
        mainFrame = rootView.findViewById(R.id.report_main_frame)
        subtitle = rootView.findViewById(R.id.report_subtitle_text)

        badgeCreatedBackground = rootView.findViewById(R.id.report_badge_created_background)
        badgeJobsForBackground = rootView.findViewById(R.id.report_badge_jobs_for_background)
        badgeClosedBackground = rootView.findViewById(R.id.report_badge_closed_background)
        badgePaybackBackground = rootView.findViewById(R.id.report_badge_payback_background)
        badgeCashTotalBackground = rootView.findViewById(R.id.report_badge_cash_total_background)
        badgeProfitBackground = rootView.findViewById(R.id.report_badge_profit_background)
        badgeCreatedIcon = rootView.findViewById(R.id.report_badge_created_icon)
        badgeJobsForIcon = rootView.findViewById(R.id.report_badge_jobs_for_icon)
        badgeClosedIcon = rootView.findViewById(R.id.report_badge_closed_icon)
        badgePaybackIcon = rootView.findViewById(R.id.report_badge_payback_icon)
        badgeCashTotalIcon = rootView.findViewById(R.id.report_badge_cash_total_icon)
        badgeProfitIcon = rootView.findViewById(R.id.report_badge_profit_icon)
        badgeCreatedTitleText = rootView.findViewById(R.id.report_badge_created_text)
        badgeJobsForTitleText = rootView.findViewById(R.id.report_badge_jobs_for_text)
        badgeClosedTitleText = rootView.findViewById(R.id.report_badge_closed_text)
        badgePaybackTitleText = rootView.findViewById(R.id.report_badge_payback_text)
        badgeCashTotalTitleText = rootView.findViewById(R.id.report_badge_cash_total_text)
        badgeProfitTitleText = rootView.findViewById(R.id.report_badge_profit_text)

        // The loading stream only sets the spinner, while the data stream below drives the full
        // render.
        reportViewModel.getLoadingStatus(position).observe(
            viewLifecycleOwner,
            LoadingObserver()
        )
        // LiveData delivers to this observer only once the view lifecycle is started. It then
        // passes on any value already held, so a page whose data is cached renders without a new
        // request.
        reportViewModel.getData(position).observe(
            viewLifecycleOwner,
            ReportObserver()
        )

        // Starts a request only when the view model holds no value for this position. On the first
        // creation, FilterObserver skips its first callback, so this is the only request made.
        // Afterwards, new data comes from a swipe or a filter change.
        if (reportViewModel.getData(position).value == null) {
            Timber.d("Loading report create")
            reportViewModel.loadReport(position)
        }

        return rootView
    }

    /**
     * Pull-to-refresh handler of this page. It reloads the same position that the data observer
     * renders.
     */
    inner class SwipeListener : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            // Set before the load so the spinner shows at once. From then on, LoadingObserver sets
            // it from each status it receives.
            swipeRefresh.isRefreshing = true
            Timber.d("Loading report swipe")
            reportViewModel.loadReport(position)
        }
    }

    /**
     * Mirrors the view model's loading flag for this position on the swipe spinner.
     */
    inner class LoadingObserver : Observer<Boolean> {
        override fun onChanged(loading: Boolean?) {
            // A null status is ignored and leaves the spinner as it is.
            if (loading != null) {
                swipeRefresh.isRefreshing = loading
            }
        }
    }

    /**
     * Renders one ApiResponse. A Failure shows an error and returns, so the previous content stays
     * on screen. A Success fills the badges and the card from its data. Any other response,
     * including null, is rendered as an empty report, which clears the card and hides both frames.
     */
    inner class ReportObserver : Observer<ApiResponse<ReportsResponse>> {
        override fun onChanged(remReport: ApiResponse<ReportsResponse>?) {
            Timber.d("Report changed ... ")

            // Read on each emission, so a changed coin setting takes effect from the next render
            // on.
            showCoins = requireActivity().getSharedPreferences(
                getString(R.string.prefs_name),
                Context.MODE_PRIVATE
            ).getBoolean(
                getString(R.string.prefs_appearance_show_coins),
                false
            )
            // A new formatter is built for every render. The US instance supplies a DecimalFormat,
            // and its grouping and decimal separators are then replaced by the view model's.
            // Suppose the view model returned a space and a comma: 1234.567 would format as 1
            // 234,56 with coins and as 1 234 without.
            val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
            val symbols = formatter.decimalFormatSymbols
            symbols.groupingSeparator = reportViewModel.getRankSep()
            symbols.decimalSeparator = reportViewModel.getDecSep()
            formatter.decimalFormatSymbols = symbols
            // DOWN truncates toward zero instead of rounding. With no fraction digits, 9.99 shows
            // as 9 and -9.99 as -9. With two digits, 1.239 shows as 1.23.
            formatter.roundingMode = RoundingMode.DOWN
            // Fixing both minimum and maximum gives a constant width. With coins, 5.0 becomes 5.00
            // when the decimal separator is a dot, and without coins it becomes 5.
            if (showCoins) {
                formatter.minimumFractionDigits = 2
                formatter.maximumFractionDigits = 2
            } else {
                formatter.minimumFractionDigits = 0
                formatter.maximumFractionDigits = 0
            }
            // Stops when the fragment has no context. Everything below calls resources, getString,
            // requireActivity or LayoutInflater.from(context), and these need one.
            if (context == null) {
                return
            }

            // A Failure returns before the badges or the card are touched, so the last good render
            // stays visible underneath the error.
            if (remReport is Failure) {
                Timber.d("ShowSnack")
                // A code equal to RemAuthenticator.UNAUTHORIZED_CODE goes to the else branch and
                // returns with no message. A null code or any other code goes on to the handling
                // below.
                if (remReport.code == null || remReport.code != RemAuthenticator.UNAUTHORIZED_CODE) {
                    // Code 409 is handed to the host activity's processRequestError along with
                    // mainFrame as the anchor. Any other code, or a null one, gets the snackbar.
                    if (remReport.code != null && remReport.code == 409) {
                        (requireActivity() as BaseActivity).processRequestError(
                            remReport,
                            mainFrame
                        )
                    } else {
                        // A string resource id takes precedence over the raw errorMessage.
                        val errstr =
                            if (remReport.stringId != null)
                                getString(remReport.stringId) else remReport.errorMessage
                        // A long snackbar with a red tint, anchored to mainFrame.
                        val createRequestFailedSnackBar = Snackbar.make(
                            mainFrame,
                            errstr,
                            Snackbar.LENGTH_LONG
                        ).setBackgroundTint(resources.getColor(R.color.red100_mobile))
                        val snackBarView = createRequestFailedSnackBar.view
                        // Moving the bar to the top means rewriting its gravity. The cast assumes
                        // the snackbar view's layout params are FrameLayout.LayoutParams; a
                        // different parent type would make it throw.
                        val params = snackBarView.layoutParams as FrameLayout.LayoutParams
                        params.gravity = Gravity.TOP
                        snackBarView.layoutParams = params
                        createRequestFailedSnackBar.show()
                    }
                    // Both error paths return, so nothing below ever renders a Failure.
                    return
                } else {
                    return
                }
            }

            // Only a Success contributes data. A null emission, a Success whose data is null, or
            // any other response type leaves report null. Every section below then counts as
            // absent, and every badge total shows zero.
            val report = if (remReport is Success) remReport.data else null

            Timber.d("Filling stroke ...")

            // Every badge follows the same rule. While isDateTillToday() is true, it gets a
            // bordered drawable and its own color on the icon, value and title. Otherwise it gets
            // the filled drawable with white content. The created badge uses the navi pair.
            badgeCreatedBackground.background =
                if (isDateTillToday()) resources.getDrawable(R.drawable.rounded16_rectangle_border_navi)
                else resources.getDrawable(R.drawable.rounded16_rectangle_filled_navi)
            // SRC_IN paints the icon in a single color while keeping its shape.
            badgeCreatedIcon.setColorFilter(
                if (isDateTillToday()) resources.getColor(R.color.navi)
                else resources.getColor(R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            reportCreatedText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.navi)
                else resources.getColor(R.color.white)
            )
            badgeCreatedTitleText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.navi)
                else resources.getColor(R.color.white)
            )
            // The payback badge uses the red drawables with red100_mobile as its color.
            badgePaybackBackground.background =
                if (isDateTillToday()) resources.getDrawable(R.drawable.rounded16_rectangle_border_red)
                else resources.getDrawable(R.drawable.rounded16_rectangle_filled_red)
            // This one-argument setColorFilter overload applies SRC_ATOP, which differs from the
            // SRC_IN given explicitly to the created badge.
            badgePaybackIcon.setColorFilter(
                if (isDateTillToday()) resources.getColor(R.color.red100_mobile)
                else resources.getColor(R.color.white)
            )
            reportPaybackText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.red100_mobile)
                else resources.getColor(R.color.white)
            )
            badgePaybackTitleText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.red100_mobile)
                else resources.getColor(R.color.white)
            )
            // The jobs-for badge uses the gray80 drawables with the gray color.
            badgeJobsForBackground.background =
                if (isDateTillToday()) resources.getDrawable(R.drawable.rounded16_rectangle_border_gray80)
                else resources.getDrawable(R.drawable.rounded16_rectangle_filled_gray80)
            badgeJobsForIcon.setColorFilter(
                if (isDateTillToday()) resources.getColor(R.color.gray)
                else resources.getColor(R.color.white)
            )
            reportJobsForText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.gray)
                else resources.getColor(R.color.white)
            )
            badgeJobsForTitleText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.gray)
                else resources.getColor(R.color.white)
            )
            // The closed badge uses the green100 drawables with green100_mobile, the same pair
            // that the profit badge uses below.
            badgeClosedBackground.background =
                if (isDateTillToday()) resources.getDrawable(R.drawable.rounded16_rectangle_border_green100)
                else resources.getDrawable(R.drawable.rounded16_rectangle_filled_green100)
            badgeClosedIcon.setColorFilter(
                if (isDateTillToday()) resources.getColor(R.color.green100_mobile)
                else resources.getColor(R.color.white)
            )
            reportClosedText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.green100_mobile)
                else resources.getColor(R.color.white)
            )
            badgeClosedTitleText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.green100_mobile)
                else resources.getColor(R.color.white)
            )
            // The cash-total badge uses the blue100 drawables with the blue color.
            badgeCashTotalBackground.background =
                if (isDateTillToday()) resources.getDrawable(R.drawable.rounded16_rectangle_border_blue100)
                else resources.getDrawable(R.drawable.rounded16_rectangle_filled_blue100)
            badgeCashTotalIcon.setColorFilter(
                if (isDateTillToday()) resources.getColor(R.color.blue)
                else resources.getColor(R.color.white)
            )
            reportCashTotalText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.blue)
                else resources.getColor(R.color.white)
            )
            badgeCashTotalTitleText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.blue)
                else resources.getColor(R.color.white)
            )
            // The profit badge repeats the closed badge's green style, so the two differ only in
            // value and title.
            badgeProfitBackground.background =
                if (isDateTillToday()) resources.getDrawable(R.drawable.rounded16_rectangle_border_green100)
                else resources.getDrawable(R.drawable.rounded16_rectangle_filled_green100)
            badgeProfitIcon.setColorFilter(
                if (isDateTillToday()) resources.getColor(R.color.green100_mobile)
                else resources.getColor(R.color.white)
            )
            reportProfitText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.green100_mobile)
                else resources.getColor(R.color.white)
            )
            badgeProfitTitleText.setTextColor(
                if (isDateTillToday()) resources.getColor(R.color.green100_mobile)
                else resources.getColor(R.color.white)
            )

            // The created badge sums the counts in newOrders: counts of 3 and 5 give 8.0, which
            // goes to formatNumber followed by the orders label. A null list leaves the total at
            // 0.
            val rep = report
            var orders = 0.0

            if (rep?.newOrders != null)
                for (o in rep.newOrders) orders += o.count
            reportCreatedText.text =
                orders.formatNumber() + " " + resources.getString(R.string.label_orders)

            // The jobs-for badge sums operations.byBranch, not byEmployee. Sums of 100.0 and 250.5
            // give 350.5, which shows as 350 without coins because of DOWN truncation.
            var accepted = 0.0

            if (rep?.operations?.byBranch != null)
                for (a in rep.operations.byBranch) accepted += a.sum
            val aStr = formatter.format(accepted)
            // The currency text is the view model's currency if it has one, then the report's,
            // then an empty string. The side it goes on comes from the view model's isCurrencyLeft
            // flag. Every badge amount below uses the same choice.
            reportJobsForText.text =
                aStr!!.formatCurrency(reportViewModel.currency ?: rep?.currency ?: "",
                    reportViewModel.isCurrencyLeft)

            // The closed badge sums the counts in closedOrders, the same way the created badge
            // uses newOrders.
            var closed = 0.0
            if (rep?.closedOrders != null)
                for (c in rep.closedOrders) closed += c.count
            reportClosedText.text = closed.formatNumber() + " " + resources.getString(
                R.string.label_orders
            )

            // The payback badge shows cashflow.outcomeSum, and it falls back to 0.0 when cashflow
            // is missing.
            val out = formatter.format(rep?.cashflow?.outcomeSum ?: 0.0)
            reportPaybackText.text = out!!.formatCurrency(reportViewModel.currency ?: rep?.currency
            ?: "", reportViewModel.isCurrencyLeft)

            // The cash-total badge shows cashflow.incomeSum, with the same 0.0 fallback.
            val cash = formatter.format(rep?.cashflow?.incomeSum ?: 0.0)
            reportCashTotalText.text =
                cash!!.formatCurrency(reportViewModel.currency ?: rep?.currency ?: "",
                    reportViewModel.isCurrencyLeft)

            // Profit adds the goods and orders sums, each defaulting to 0.0. For example, 120.5 +
            // 300.0 = 420.5, which shows as 420.50 with coins or 420 without, assuming a dot as
            // the decimal separator.
            val profit = (rep?.profit?.goodsSum ?: 0.0) + (rep?.profit?.ordersSum ?: 0.0)
            Timber.d("${rep?.profit?.goodsSum ?: 0} ${rep?.profit?.ordersSum ?: 0} ")
            val profitStr = formatter.format(profit)
            reportProfitText.text =
                profitStr!!.formatCurrency(reportViewModel.currency ?: rep?.currency ?: "",
                    reportViewModel.isCurrencyLeft)

            // The card is rebuilt from nothing on every render. Without this clearing, rows from
            // earlier renders would pile up under the new ones.
            reportCardValues.removeAllViews()

            // The accepted-orders section consists of a card header, a three-column subheader, one
            // row per newOrders entry in list order, a totals footer and a full-width separator.
            if (rep?.newOrders != null) {
                // Rows are inflated with a null root, which drops the layout_* attributes on their
                // root element. Each addView therefore passes explicit LinearLayout params.
                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(R.layout.report_card_header, null) as FrameLayout
                (headerView.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_accepted_orders)
                var lp =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                layoutInflater = LayoutInflater.from(context)
                headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_3_columns,
                        null
                    ) as FrameLayout
                // The casts assume a fixed structure: each row layout's root FrameLayout holds a
                // LinearLayout, and that LinearLayout's children 0, 1 and 2 are TextViews.
                // Changing those layouts breaks these casts at runtime. The amount title gets the
                // currency with the left flag forced to false.
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_count)
                (llHeader.getChildAt(2) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep?.currency ?: "", false
                )
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                // The totals add up the raw values while the rows show truncated ones, so the
                // footer can differ from the sum of the visible rows. Two rows of 1.6 show 1 and 1
                // without coins, but the footer shows 3.
                var totalAccepted = 0.0
                var totalCount = 0.0
                // The footer count equals the created badge's total, since both sum the same
                // counts in the same order.
                for (order in rep.newOrders) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_3_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = order.name
                    (llLine.getChildAt(1) as TextView).text =
                        order.count.formatNumber()
                    totalCount += order.count
                    (llLine.getChildAt(2) as TextView).text =
                        formatter.format(order.sum)
                    totalAccepted += order.sum
                    lp =
                        LinearLayout.LayoutParams(
                            MATCH_PARENT,
                            WRAP_CONTENT
                        )

                    reportCardValues.addView(lineView, lp)
                    Timber.d("New Id: ${lineView.id}")
                }

                // The footer shows the running totals gathered in the loop, under the total label.
                layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_3_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text = totalCount.formatNumber()
                (llFooter.getChildAt(2) as TextView).text = formatter.format(
                    totalAccepted
                )
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                // The separator is added without params, so reportCardValues supplies its own
                // default layout params.
                val separatorView = layoutInflater.inflate(R.layout.report_separator, null)
                reportCardValues.addView(separatorView)
            }

            // This header needs only operations to be present. The employee and branch tables
            // below it each appear only when their own list is non-null.
            if (rep?.operations != null) {

                val layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(R.layout.report_card_header, null) as FrameLayout
                (headerView.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_completed_work)
                val lp =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
            }

            // The per-employee table ends with the small separator, which keeps it grouped with
            // the branch table that follows under the same header.
            if (rep?.operations?.byEmployee != null) {

                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_3_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_executor)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_count)
                (llHeader.getChildAt(2) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep?.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                var totalCount = 0.0
                var totalAccepted = 0.0
                for (employee in rep.operations.byEmployee) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_3_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = employee.name
                    (llLine.getChildAt(1) as TextView).text =
                        employee.count.formatNumber()
                    totalCount += employee.count
                    (llLine.getChildAt(2) as TextView).text =
                        formatter.format(employee.sum)
                    totalAccepted += employee.sum
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }

                layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_3_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text = totalCount.formatNumber()
                (llFooter.getChildAt(2) as TextView).text =
                    formatter.format(totalAccepted)
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator_small, null)
                reportCardValues.addView(separatorView)
            }

            // The per-branch table of operations reads the same list as the jobs-for badge. Its
            // footer amount is the same formatted number that the badge shows before the currency
            // is added.
            if (rep?.operations?.byBranch != null) {

                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_3_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_count)
                (llHeader.getChildAt(2) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                var totalCount = 0.0
                var totalAccepted = 0.0
                for (branch in rep.operations.byBranch) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_3_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = branch.name
                    (llLine.getChildAt(1) as TextView).text =
                        branch.count.formatNumber()
                    totalCount += branch.count
                    (llLine.getChildAt(2) as TextView).text =
                        formatter.format(branch.sum)
                    totalAccepted += branch.sum
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }

                layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_3_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text = totalCount.formatNumber()
                (llFooter.getChildAt(2) as TextView).text =
                    formatter.format(totalAccepted)
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView = layoutInflater.inflate(R.layout.report_separator, null)
                reportCardValues.addView(separatorView)
            }

            // Closed orders use the same five-part layout as accepted orders. The footer count
            // matches the closed badge, since both sum closedOrders.
            if (rep?.closedOrders != null) {

                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(R.layout.report_card_header, null) as FrameLayout
                (headerView.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_closed_orders)
                var lp =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                layoutInflater = LayoutInflater.from(context)
                headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_3_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_count)
                (llHeader.getChildAt(2) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                var totalOrders = 0.0
                var totalAccepted = 0.0
                for (order in rep.closedOrders) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_3_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = order.name
                    (llLine.getChildAt(1) as TextView).text =
                        order.count.formatNumber()
                    totalOrders += order.count
                    (llLine.getChildAt(2) as TextView).text =
                        formatter.format(order.sum)
                    totalAccepted += order.sum
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }

                layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_3_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text = totalOrders.formatNumber()
                (llFooter.getChildAt(2) as TextView).text =
                    formatter.format(totalAccepted)
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView = layoutInflater.inflate(R.layout.report_separator, null)
                reportCardValues.addView(separatorView)
            }

            // Sold goods use the same three-column layout. The rows are labeled by good.name under
            // the location column title.
            if (rep?.soldGoods != null) {

                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(R.layout.report_card_header, null) as FrameLayout
                (headerView.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_sold_goods)
                var lp =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                layoutInflater = LayoutInflater.from(context)
                headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_3_columns, null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_count)
                (llHeader.getChildAt(2) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                var totalOrders = 0.0
                var totalAccepted = 0.0
                for (good in rep.soldGoods) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_3_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = good.name
                    (llLine.getChildAt(1) as TextView).text =
                        good.count.formatNumber()
                    totalOrders += good.count
                    (llLine.getChildAt(2) as TextView).text =
                        formatter.format(good.sum)
                    totalAccepted += good.sum
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }

                layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_3_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text = totalOrders.formatNumber()
                (llFooter.getChildAt(2) as TextView).text =
                    formatter.format(totalAccepted)
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView = layoutInflater.inflate(R.layout.report_separator, null)
                reportCardValues.addView(separatorView)
            }

            // The cash-flow block is split into several checks on the same condition. The order
            // is: header, income subheader, fixed income rows, income by cashbox, income by branch
            // and income total, followed by the same sequence for outcome. A part whose list is
            // null is skipped.
            if (rep?.cashflow != null) {

                val layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(R.layout.report_card_header, null) as FrameLayout
                (headerView.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_cash_flow)
                val lp =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
            }

            // The income subheader has two columns: the income label and the amount title with the
            // currency.
            if (rep?.cashflow != null) {
                var layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_income)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                val lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
            }
            // Two fixed income rows, for orders and for the shop, taken from incomeOrdersSum and
            // incomeGoodsSum.
            if (rep?.cashflow != null) {
                var layoutInflater = LayoutInflater.from(context)
                var lineView =
                    layoutInflater.inflate(
                        R.layout.report_card_values_2_columns,
                        null
                    ) as FrameLayout
                var llLine = lineView.getChildAt(0) as LinearLayout
                (llLine.getChildAt(0) as TextView).text = resources.getString(R.string.label_orders_2)
                (llLine.getChildAt(1) as TextView).text =
                    formatter.format(rep.cashflow.incomeOrdersSum)
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(lineView, lp)
                layoutInflater = LayoutInflater.from(context)
                lineView =
                    layoutInflater.inflate(
                        R.layout.report_card_values_2_columns,
                        null
                    ) as FrameLayout
                llLine = lineView.getChildAt(0) as LinearLayout
                (llLine.getChildAt(0) as TextView).text = resources.getString(R.string.label_shop)
                (llLine.getChildAt(1) as TextView).text =
                    formatter.format(rep.cashflow.incomeGoodsSum)
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(lineView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator_small, null)
                reportCardValues.addView(separatorView)
            }

            // The cashbox income rows show each box's incomeSum. The outcome half below walks the
            // same list and shows outcomeSum.
            if (rep?.cashflow?.byCashbox != null) {
                var layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_cash_box)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                for (box in rep.cashflow.byCashbox) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_2_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = box.name
                    (llLine.getChildAt(1) as TextView).text =
                        formatter.format(box.incomeSum)
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator_small, null)
                reportCardValues.addView(separatorView)
            }

            // No separator follows the branch income rows, so the income total footer comes
            // straight after them.
            if (rep?.cashflow?.byBranch != null) {
                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location_cashflow)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                for (branch in rep.cashflow.byBranch) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_2_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = branch.name
                    (llLine.getChildAt(1) as TextView).text =
                        formatter.format(branch.incomeSum)
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }
            }

            // The income total is cashflow.incomeSum as received, not a sum of the rows above. It
            // gets a plus sign and is colored green. With coins and a dot as the decimal
            // separator, 250.75 shows as +250.75.
            if (rep?.cashflow != null) {
                var layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_2_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text =
                    "+" + formatter.format(rep.cashflow.incomeSum)
                (llFooter.getChildAt(1) as TextView).setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.green100_mobile
                    )
                )
                val lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator, null)
                reportCardValues.addView(separatorView)
            }

            // The outcome half starts with its own two-column subheader.
            if (rep?.cashflow != null) {
                var layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_outcome)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
            }
            // Two fixed outcome rows, for orders and for the shop, taken from outcomeOrdersSum and
            // outcomeGoodsSum.
            if (rep?.cashflow != null) {
                var layoutInflater = LayoutInflater.from(context)
                var lineView =
                    layoutInflater.inflate(
                        R.layout.report_card_values_2_columns,
                        null
                    ) as FrameLayout
                var llLine = lineView.getChildAt(0) as LinearLayout
                (llLine.getChildAt(0) as TextView).text = resources.getString(R.string.label_orders_2)
                (llLine.getChildAt(1) as TextView).text =
                    formatter.format(rep.cashflow.outcomeOrdersSum)
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(lineView, lp)
                layoutInflater = LayoutInflater.from(context)
                lineView =
                    layoutInflater.inflate(
                        R.layout.report_card_values_2_columns,
                        null
                    ) as FrameLayout
                llLine = lineView.getChildAt(0) as LinearLayout
                (llLine.getChildAt(0) as TextView).text = resources.getString(R.string.label_shop)
                (llLine.getChildAt(1) as TextView).text =
                    formatter.format(rep.cashflow.outcomeGoodsSum)
                lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(lineView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator_small, null)
                reportCardValues.addView(separatorView)
            }

            // The cashbox outcome rows come from the same byCashbox list as the income rows.
            if (rep?.cashflow?.byCashbox != null) {
                var layoutInflater = LayoutInflater.from(context)
                var headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_cash_box)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                for (box in rep.cashflow.byCashbox) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_2_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = box.name
                    (llLine.getChildAt(1) as TextView).text =
                        formatter.format(box.outcomeSum)
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator_small, null)
                reportCardValues.addView(separatorView)
            }

            // As on the income side, no separator follows these branch rows; the outcome total
            // comes next.
            if (rep?.cashflow?.byBranch != null) {
                var layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location_cashflow)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                for (branch in rep.cashflow.byBranch) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_2_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = branch.name
                    (llLine.getChildAt(1) as TextView).text =
                        formatter.format(branch.outcomeSum)
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }
            }

            // The outcome total shows outcomeSum without a sign, colored red. It is the same
            // number that the payback badge displays.
            if (rep?.cashflow != null) {
                var layoutInflater = LayoutInflater.from(context)
                val footerView =
                    layoutInflater.inflate(
                        R.layout.report_card_footer_2_columns,
                        null
                    ) as FrameLayout
                val llFooter = footerView.getChildAt(0) as LinearLayout
                (llFooter.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_total)
                (llFooter.getChildAt(1) as TextView).text =
                    formatter.format(rep.cashflow.outcomeSum)
                (llFooter.getChildAt(1) as TextView).setTextColor(resources.getColor(R.color.red100_mobile))
                val lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(footerView, lp)
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator, null)
                reportCardValues.addView(separatorView)
            }

            // The profit section has a header, a row for ordersSum, a row for goodsSum and a small
            // separator. It shows no total footer, since the badge already displays their sum.
            if (rep?.profit != null) {
                var layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(R.layout.report_card_header, null) as FrameLayout
                (headerView.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_profit)
                val lp =
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                layoutInflater = LayoutInflater.from(context)
                var lineView =
                    layoutInflater.inflate(
                        R.layout.report_card_values_2_columns,
                        null
                    ) as FrameLayout
                var llLine = lineView.getChildAt(0) as LinearLayout
                (llLine.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_by_orders)
                (llLine.getChildAt(1) as TextView).text =
                    formatter.format(rep.profit.ordersSum)
                var lpLine =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(lineView, lpLine)
                layoutInflater = LayoutInflater.from(context)
                lineView =
                    layoutInflater.inflate(
                        R.layout.report_card_values_2_columns,
                        null
                    ) as FrameLayout
                llLine = lineView.getChildAt(0) as LinearLayout
                (llLine.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_by_goods)
                (llLine.getChildAt(1) as TextView).text = formatter.format(rep.profit.goodsSum)
                lpLine =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(lineView, lpLine)
                layoutInflater = LayoutInflater.from(context)
                val separatorView =
                    layoutInflater.inflate(R.layout.report_separator_small, null)
                reportCardValues.addView(separatorView)
            }

            // The per-branch profit rows have no footer or trailing separator.
            if (rep?.profit?.byBranch != null) {
                var layoutInflater = LayoutInflater.from(context)
                val headerView =
                    layoutInflater.inflate(
                        R.layout.report_card_subheader_2_columns,
                        null
                    ) as FrameLayout
                val llHeader = headerView.getChildAt(0) as LinearLayout
                (llHeader.getChildAt(0) as TextView).text =
                    resources.getString(R.string.label_location_profit)
                (llHeader.getChildAt(1) as TextView).text =
                    resources.getString(R.string.label_amount).formatCurrency(
                    reportViewModel.currency ?: rep.currency ?: "", false
                )
                var lp =
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                reportCardValues.addView(headerView, lp)
                for (branch in rep.profit.byBranch) {
                    layoutInflater = LayoutInflater.from(context)
                    val lineView =
                        layoutInflater.inflate(
                            R.layout.report_card_values_2_columns,
                            null
                        ) as FrameLayout
                    val llLine = lineView.getChildAt(0) as LinearLayout
                    (llLine.getChildAt(0) as TextView).text = branch.name
                    (llLine.getChildAt(1) as TextView).text =
                        formatter.format(branch.sum)
                    lp =
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    reportCardValues.addView(lineView, lp)
                }
            }

            // An empty or non-Success response hides both frames. A Failure returned earlier, so
            // it leaves the visibility as it was.
            mainFrame.visibility = if (report == null) View.GONE else View.VISIBLE
            reportDetailView.visibility = if (report == null) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // True while the selected period ends after the current moment.
    private fun isDateTillToday(): Boolean {
        // Compares the second value of getDates(position) directly with
        // System.currentTimeMillis(). An end one hour ahead returns true, which selects the
        // outlined badge style.
        return reportViewModel.getDates(position).second > System.currentTimeMillis()
    }

    /**
     * For a period still open, the subtitle names the current moment, formatted with the view
     * model's time format followed by its date format, or dd.MM.yyyy when it has none. If
     * getTimeFormat() returned HH:mm, the pattern would be HH:mm dd.MM.yyyy. A period that has
     * ended shows the full-period label.
     */
    private fun setTitleAndSubtitle() {
        Timber.d("Timezone: ${TimeZone.getDefault().displayName}")
        subtitle.text =
            if (reportViewModel.getDates(position).second > System.currentTimeMillis()) {
                resources.getString(R.string.label_data_for) + " " + System.currentTimeMillis().toDate(
                    reportViewModel.getTimeFormat() + " " + (reportViewModel.getDateFormat() ?: "dd.MM.yyyy"),
                    context = requireContext()
                )
            } else resources.getString(R.string.label_data_for_full_period)
    }

    companion object {
        /**
         * The key that newInstance writes and onCreate reads; both must use this key.
         */
        private const val POSITION_ARG = "position"

        val START_DATE_KEY = "startDateKey"
        val END_DATE_KEY = "endDateKey"

        /**
         * The position travels in the fragment arguments, which the framework restores along with
         * the fragment. A recreated page therefore reads the same position in onCreate.
         */
        @JvmStatic
        fun newInstance(position: Int) =
            ReportPageFragment().apply {
                arguments = Bundle().apply {
                    putInt(POSITION_ARG, position)
                }
            }
    }

}
