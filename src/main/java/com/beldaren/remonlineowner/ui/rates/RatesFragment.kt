/*
 * Shows a paged list of reviews, with a date header above it, using a view model shared with the
 * host activity. Each filter from filterLiveData becomes a ReviewsRequest that is passed to
 * loadReviews. Responses arrive through reviewsLiveData and are appended to the adapter, and
 * lastAppendedPage keeps the same page from being added twice. filterInstance holds the last
 * request built, so the filter observer can tell a further page from new criteria, and
 * swipe-to-refresh reuses it to restart at page 1. Toolbar items open the calendar and filter
 * screens, and the filter icon follows the view model's active-filter flag.
 */
package com.beldaren.remonlineowner.ui.rates

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.extentions.toDateTime
import com.beldaren.remonlineowner.extentions.toStringISO
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsActivity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.fragment_rates.*
import timber.log.Timber

class RatesFragment : BaseFragment() {

    private lateinit var ratesAdapter: RatesAdapter
    /**
     * Last request built from the filter, or null until the first filter arrives; while null,
     * swipe-to-refresh only stops the spinner.
     */
    private var filterInstance: ReviewsRequest? = null
    private var periodPicker: CalendarDialogActivity? = null
    /**
     * Page number of the last response whose reviews were appended; 0 means nothing has been
     * appended since the last reset.
     */
    private var lastAppendedPage: Int = 0
    private lateinit var ratesViewModel: RatesViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var containerView: View
    /**
     * Month-and-year pattern in the context's locale, used for the header when the chosen range is
     * a whole month.
     */
    private lateinit var sdfMonth: SimpleDateFormat


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the filter and reviews state is shared with that activity and
        // outlives this fragment's view.
        ratesViewModel =
            ViewModelProvider(requireActivity(), viewModelFactory!!).get(RatesViewModel::class.java)
        // Built only once per fragment instance, so the loaded rows survive when the view is
        // destroyed and inflated again.
        if (!::ratesAdapter.isInitialized)
            ratesAdapter = RatesAdapter(
                requireContext(),
                ratesViewModel,
                ratesViewModel.getDateFormat() ?: "dd.M.yyyy",
                ratesViewModel.getTimeFormat()
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("Creating rates fragment")
        val view = inflater.inflate(R.layout.fragment_rates, container, false)
        toolbar = view.findViewById(R.id.rates_toolbar)
        containerView = view.findViewById(R.id.report_coordiantor)
        toolbar.inflateMenu(R.menu.rates_menu)
        toolbar.setOnMenuItemClickListener(ToolbarItemPicker())
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and added
        // again on each onCreateView without piling up.
        ratesViewModel.reviewsLiveData.observe(viewLifecycleOwner, ReviewsObserver())
        ratesViewModel.filterLiveData.observe(viewLifecycleOwner, RatesFilterObserver())
        ratesViewModel.getFilterActiveLiveData().observe(viewLifecycleOwner, FilterStateObserver())
        sdfMonth = SimpleDateFormat("LLLL yyyy", requireContext().getLocale())
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        ratesViewModel.getLoadingLiveData().observe(viewLifecycleOwner, LoadingObserver())
        rate_recycler.layoutManager = layoutManager
        rate_recycler.adapter = ratesAdapter
        rates_swipe_refresh.setColorSchemeColors(resources.getColor(R.color.blue_primary))
        // A refresh repeats the current criteria from scratch: it empties the list, resets the
        // page bookkeeping and asks for page 1 again.
        rates_swipe_refresh.setOnRefreshListener {
            filterInstance?.let {
                ratesAdapter.clearData()
                rates_default_background.visibility = View.VISIBLE
                lastAppendedPage = 0
                ratesViewModel.markNextPage(1)
                filterInstance = filterInstance!!.copy(page = 1)
                refreshReviews(filterInstance!!)
            } ?: run { rates_swipe_refresh.isRefreshing = false }
        }
    }

    override fun onResume() {
        super.onResume()
        rate_recycler.addOnScrollListener(scrollListener)
    }

    // Removed on pause, so each resume adds the listener only once.
    override fun onPause() {
        super.onPause()
        rate_recycler.removeOnScrollListener(scrollListener)
    }

    /**
     * Sets the header text. With no end timestamp it shows the single date of timestamp, which is
     * the case for scrolling and for each response.
     */
    private fun setDateHeader(timestamp: Long, timestampTo: Long?) {
        timestampTo?.let {
            // The checks run in order, so "today" wins over every other case whenever the start
            // falls on the current day.
            if (DateUtils.isToday(timestamp))
                rates_date_text.text = resources.getString(R.string.label_today)
            else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS) && it == timestamp + DateUtils.DAY_IN_MILLIS - 1) {
                rates_date_text.text = resources.getString(R.string.label_yesterday)
            } else if (ratesViewModel.getDateRange()?.range == CalendarDialogActivity.Range.MONTH)
                rates_date_text.text = sdfMonth.format(timestamp).capitalize()
            else if (it - timestamp == DateUtils.DAY_IN_MILLIS - 1)
                rates_date_text.text =
                    timestamp.toDate(
                        ratesViewModel.getDateFormat() ?: "dd.MM.yyyy",
                        context = requireContext()
                    )
            else
                rates_date_text.text =
                    "${timestamp.toDate(
                        ratesViewModel.getDateFormat() ?: "dd.MM.yyyy",
                        context = requireContext()
                    )} - ${timestampTo.toDate(
                        ratesViewModel.getDateFormat() ?: "dd.MM.yyyy",
                        context = requireContext()
                    )}"
        } ?: run {

            // The date format falls back to "dd.MM.yyyy" here, while the adapter was given
            // "dd.M.yyyy" as its fallback.
            rates_date_text.text = timestamp.toDate(
                ratesViewModel.getDateFormat() ?: "dd.MM.yyyy",
                context = requireContext()
            )
        }
    }

    private fun refreshReviews(reviewsFilter: ReviewsRequest) {
        ratesViewModel.loadReviews(reviewsFilter)
    }

    // Keeps the header showing the date of the topmost visible review
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            Timber.d("ScrollState changed! $newState")
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisibleItemPosition =
                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val firstVisibleView =
                (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(
                    firstVisibleItemPosition
                )
            // Row views with a tag must carry a Long timestamp because the tag is cast without a
            // check; rows with no tag leave the header unchanged.
            if (firstVisibleView?.tag != null && (recyclerView.layoutManager as LinearLayoutManager).isViewPartiallyVisible(
                    firstVisibleView,
                    false,
                    false
                )
            )
                setDateHeader(firstVisibleView.tag as Long, null)
        }
    }

    inner class ReviewsObserver : Observer<ApiResponse<ReviewsResponse>> {

        override fun onChanged(response: ApiResponse<ReviewsResponse>?) {
            when (response) {
                is Success -> {
                    val reviews = response.data.data
                    // A response for the page already appended adds no rows; the second argument
                    // is whether the total count equals the rows the adapter already holds.
                    if (response.data.page == lastAppendedPage) {
                        (rate_recycler.adapter as RatesAdapter).setData(
                            null,
                            response.data.count == (rate_recycler.adapter as RatesAdapter).itemCount
                        )
                    } else {
                        (rate_recycler.adapter as RatesAdapter).setData(
                            reviews,
                            false
                        )
                        lastAppendedPage = response.data.page
                    }
                    // The list shows whenever the total count is positive, even if this page came
                    // back empty; the header then keeps its previous text.
                    if (response.data.count > 0) {
                        rate_recycler.visibility =
                            View.VISIBLE
                        // The header takes the date of the first review in this response, which is
                        // the top of the list only for page 1.
                        if (reviews.isNotEmpty()) setDateHeader(response.data.data[0].createdAt.toDateTime().time, null)
                        rates_default_background.visibility =
                            View.GONE
                    } else {
                        rate_recycler.visibility =
                            View.GONE
                        rates_default_background.visibility =
                            View.VISIBLE
                    }
                }
                is Failure -> {
                    Timber.d("ShowSnack")
                    // Unauthorized responses show nothing here.
                    if (response.code == RemAuthenticator.UNAUTHORIZED_CODE)
                        return
                    // 409 errors are handed to the host activity, which must be a BaseActivity or
                    // the cast throws.
                    if (response.code == 409) {
                        (requireActivity() as BaseActivity).processRequestError(
                            response,
                            containerView
                        )
                    } else {
                        // A string resource id, when present, takes precedence over the raw error
                        // message.
                        val errorMessage: String =
                            if (response.stringId != null) getString(response.stringId)
                            else
                                response.errorMessage
                        Snackbar.make(containerView, errorMessage, Snackbar.LENGTH_LONG)
                            .setBackgroundTint(resources.getColor(R.color.red100_mobile)).apply {
                                view.apply {
                                    // The Snackbar is moved to the top of its parent; this cast
                                    // needs its parent to give it FrameLayout params.
                                    val params = layoutParams as FrameLayout.LayoutParams
                                    params.gravity = Gravity.TOP
                                    layoutParams = params
                                }
                                show()
                            }
                    }
                }
                else -> {}
            }
        }
    }

    inner class ToolbarItemPicker : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_rate_date_range -> {
                    startActivity(Intent(requireContext(), CalendarDialogActivity::class.java))
                }
                R.id.action_rate_filter -> {
                    this@RatesFragment.requireActivity().startActivity(
                        Intent(
                            requireContext(),
                            FilterReviewsActivity::class.java
                        )
                    )
                    // Called right after startActivity so the filter screen slides up while the
                    // current screen does not animate.
                    requireActivity().overridePendingTransition(
                        R.transition.transition_down_up,
                        R.transition.no_animation_transition
                    )
                }
                else -> {
                }
            }
            // Every item click is reported as handled, including ids not matched above.
            return true
        }

    }

    inner class LoadingObserver : Observer<Boolean> {
        override fun onChanged(loading: Boolean) {
            // The spinner mirrors the view model's loading flag, so it also stops when a refresh
            // finishes.
            rates_swipe_refresh.isRefreshing = loading
        }

    }

    inner class RatesFilterObserver : Observer<ReviewsFilterEntity> {
        override fun onChanged(reviewsFilter: ReviewsFilterEntity) {
            Timber.d("Filter changed val : $reviewsFilter")
            // The first filter seen always starts a fresh list at page 1, whatever page the filter
            // holds.
            if (filterInstance == null) {
                filterInstance = ReviewsRequest(
                    markFrom = reviewsFilter.markFrom,
                    markTo = reviewsFilter.markTo,
                    start = reviewsFilter.dateRange?.startedAt.toStringISO(isUts = true),
                    end = reviewsFilter.dateRange?.endedAt.toStringISO(isUts = true),
                    branches = reviewsFilter.branchIds,
                    page = 1,
                    pageSize = reviewsFilter.pageSize
                )
                Timber.d("Filter changed first: $reviewsFilter")
                ratesAdapter.clearData()
                rates_default_background.visibility =
                    View.VISIBLE
                ratesViewModel.markNextPage(1)
                lastAppendedPage = 0
                filterInstance?.let {
                    refreshReviews(it)
                }
            } else {
                // Built with the filter's own page so that it can be compared field by field with
                // the stored request.
                var remReviewsFilterToRequest = ReviewsRequest(
                    markFrom = reviewsFilter.markFrom,
                    markTo = reviewsFilter.markTo,
                    start = reviewsFilter.dateRange?.startedAt.toStringISO(isUts = true),
                    end = reviewsFilter.dateRange?.endedAt.toStringISO(isUts = true),
                    branches = reviewsFilter.branchIds,
                    page = reviewsFilter.page,
                    pageSize = reviewsFilter.pageSize
                )
                // An identical request is ignored, so a filter emitted again without changes does
                // not reload anything.
                if (filterInstance != remReviewsFilterToRequest) {
                    Timber.d("Filter changed page: ${reviewsFilter.page}  >= ${filterInstance!!.page}")
                    // Other differences than the page mean the filter criteria changed, so the
                    // list restarts from empty at page 1. A different page alone is a further page
                    // and is appended.
                    if (filterInstance!!.copy(page = reviewsFilter.page) != remReviewsFilterToRequest) {
                        ratesAdapter.clearData()
                        rates_default_background.visibility =
                            View.VISIBLE
                        lastAppendedPage = 0
                        remReviewsFilterToRequest = remReviewsFilterToRequest.copy(page = 1)
                        refreshReviews(remReviewsFilterToRequest)
                    } else
                        refreshReviews(remReviewsFilterToRequest)
                    // The stored request is updated in both branches, so the next comparison is
                    // made against what was just requested.
                    filterInstance = remReviewsFilterToRequest
                }
            }
            // The header is reset from the filter's date range on every filter emission; a missing
            // range gives a start of 0 and no end.
            setDateHeader(
                reviewsFilter.dateRange?.startedAt ?: 0L,
                reviewsFilter.dateRange?.endedAt
            )
        }
    }

    inner class FilterStateObserver : Observer<Boolean> {
        override fun onChanged(active: Boolean?) {
            // A null flag leaves the icon as it is; otherwise the icon switches between the used
            // and plain filter drawables.
            active?.let {
                if (it) toolbar.menu.findItem(R.id.action_rate_filter)
                    .setIcon(resources.getDrawable(R.drawable.ic_filter_used, null)) else toolbar.menu.findItem(
                    R.id.action_rate_filter
                )
                    .icon = resources.getDrawable(R.drawable.ic_filter, null)
            }


        }

    }
}
