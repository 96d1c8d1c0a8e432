/*
 * Shows a refreshable list of employees and lets the user call or text one of their phone numbers.
 * Data comes from EmployeesViewModel through three LiveData streams: loadingStatus drives the
 * refresh spinner, employees fills the adapter or shows a placeholder, and employeesResult turns
 * request failures into error handling or a top snackbar. Taps on a row's phone or SMS button come
 * back through EmployeesAdapter.ClickListener. A single number is acted on directly, while several
 * numbers are listed in a bottom sheet to pick from. A call needing the CALL_PHONE permission
 * stores the number in phoneToAction until the permission result returns.
 */
package com.beldaren.remonlineowner.ui.employees

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.dpToInt
import com.beldaren.remonlineowner.extentions.hideBottomSheet
import com.beldaren.remonlineowner.extentions.openHideBottomSheet
import com.beldaren.remonlineowner.extentions.phoneByMask
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment
import timber.log.Timber

class EmployeesFragment : BaseFragment(), EmployeesAdapter.ClickListener {

    private lateinit var employeesViewModel: EmployeesViewModel
    private lateinit var employeesRecycler: RecyclerView
    private lateinit var employeesAdapter: EmployeesAdapter
    private lateinit var defaultFrame: LinearLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * Holds the number waiting for the permission answer. callAction with no arguments reads it,
     * so it must be set before the launcher is started.
     */
    private var phoneToAction = ""

    /**
     * Registered in a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires. A denied permission does nothing.
     */
    private val permReqLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) callAction()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Scoped to this fragment, so loaded data outlives configuration changes. The factory
        // comes from BaseFragment, and the non-null assertion throws if it was not set.
        employeesViewModel =
            ViewModelProvider(this, viewModelFactory!!).get(EmployeesViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_employees, container, false)

        employeesRecycler = root.findViewById(R.id.employees_recycler)
        val layoutManager = LinearLayoutManager(context)
        employeesRecycler.layoutManager = layoutManager
        // The adapter gets one pattern made of the date and time formats joined by a space. For
        // example, "dd.MM.yyyy" and "HH:mm" give "dd.MM.yyyy HH:mm".
        employeesAdapter = EmployeesAdapter(
            context?.applicationContext,
            "${employeesViewModel.dateFormat} ${employeesViewModel.timeFormat}"
        )
        employeesAdapter.setClickListener(this)
        employeesRecycler.adapter = employeesAdapter
        employeesRecycler.setHasFixedSize(true)

        // Observers are bound to viewLifecycleOwner, so they detach when the view is destroyed and
        // are not added twice after it is recreated.
        employeesViewModel.loadingStatus.observe(viewLifecycleOwner, LoadingObserver())
        employeesViewModel.employees.observe(viewLifecycleOwner, EmployeesObserver())
        employeesViewModel.employeesResult.observe(viewLifecycleOwner, EmployeesResultObserver())

        defaultFrame = root.findViewById(R.id.employees_default_frame)
        swipeRefresh = root.findViewById(R.id.employees_swipe_refresh_layout)
        swipeRefresh.apply {
            setColorSchemeColors(resources.getColor(R.color.blue_primary))
            setOnRefreshListener(SwipeListener())
        }

        // The sheet starts hidden. The callback below turns a collapsed state into hidden, so the
        // sheet is either open or hidden, never left peeking.
        bottomSheetBehavior = BottomSheetBehavior.from(root.findViewById(R.id.phone_bottom_sheet))
        bottomSheetBehavior.hideBottomSheet()
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) bottomSheetBehavior.hideBottomSheet(
                )
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        return root
    }

    override fun onStart() {
        super.onStart()
        // The adapter listens for preference changes only between onStart and onStop. The matching
        // unregister call in onStop keeps it from getting updates while the fragment is not
        // visible.
        context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
            ?.registerOnSharedPreferenceChangeListener(employeesAdapter)
    }

    override fun onResume() {
        super.onResume()
        // Loads only when no list has been delivered yet, so coming back to the screen does not
        // refetch. A swipe forces a reload.
        if (employeesViewModel.employees.value == null) {
            Timber.d("Resume employees")
            employeesViewModel.loadData()
        }
    }

    override fun onStop() {
        super.onStop()
        context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
            ?.unregisterOnSharedPreferenceChangeListener(employeesAdapter)
    }

    override fun onPhoneClick(phones: List<String>) {
        // Any size other than one, including an empty list, takes the sheet branch. An empty list
        // opens the sheet with no rows.
        when (phones.size) {
            1 -> {
                if (hasPermissions(requireContext())) callAction(phones.first())
                else {
                    phoneToAction = phones.first()
                    permReqLauncher.launch(Manifest.permission.CALL_PHONE)
                }
            }
            else -> {
                // Clears rows left from an earlier tap before new ones are added.
                view!!.findViewById<LinearLayout>(R.id.phones_layout).removeAllViews()
                phones.forEach {
                    val view = LayoutInflater.from(requireContext())
                        .inflate(R.layout.item_call_phone, null) as LinearLayout
                    // The first child of the inflated row is its text view. It shows the masked
                    // number, while the tag keeps the raw one for the click handler.
                    val phone = view.getChildAt(0) as TextView
                    phone.text = it.phoneByMask(employeesViewModel.maskPhone)
                    view.tag = it
                    view.setOnClickListener {
                        // Here it is the clicked row, so the number is read back from its tag
                        // rather than captured from the loop.
                        val phoneNumber = it.tag as String
                        if (hasPermissions(requireContext())) callAction(phoneNumber)
                        else {
                            phoneToAction = phoneNumber
                            permReqLauncher.launch(Manifest.permission.CALL_PHONE)
                        }
                    }
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Inflating with a null parent drops the item's own layout params. Full width,
                    // wrap height and 16 dp top and bottom margins are set here and passed to
                    // addView.
                    val top = 16.dpToInt
                    val bottom = 16.dpToInt
                    params.setMargins(params.leftMargin, top, params.rightMargin, bottom)
                    this@EmployeesFragment.view!!.findViewById<LinearLayout>(R.id.phones_layout)
                        .addView(view, params)
                }
                bottomSheetBehavior.openHideBottomSheet()
            }
        }
    }

    /**
     * Mirrors onPhoneClick but needs no permission, since SMS goes through a chooser intent.
     */
    override fun onSmsClick(phones: List<String>) {
        when (phones.size) {
            1 -> sendSmsAction(phones.first())
            else -> {
                view!!.findViewById<LinearLayout>(R.id.phones_layout).removeAllViews()
                phones.forEach {
                    val view = LayoutInflater.from(requireContext())
                        .inflate(R.layout.item_call_sms, null) as LinearLayout
                    val phone = view.getChildAt(0) as TextView
                    phone.text = it.phoneByMask(employeesViewModel.maskPhone)
                    view.tag = it
                    view.setOnClickListener { sendSmsAction(it.tag as String) }
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val top = 16.dpToInt
                    val bottom = 16.dpToInt
                    params.setMargins(params.leftMargin, top, params.rightMargin, bottom)
                    this@EmployeesFragment.view!!.findViewById<LinearLayout>(R.id.phones_layout)
                        .addView(view, params)
                }
                bottomSheetBehavior.openHideBottomSheet()
            }
        }
    }

    private fun sendSmsAction(phone: String) {
        // The sms: URI with ACTION_SENDTO opens a compose screen for that number. Any exception
        // from starting it becomes an error snackbar.
        val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("sms:$phone"))
        try {
            startActivity(Intent.createChooser(sendIntent, ""))
        } catch (e: Exception) {
            showSnackError("No app to send")
        }
    }

    private fun hasPermissions(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * With no arguments it uses the number saved before the permission request. The number is
     * masked before it goes into the tel: URI. If the activity is not a BaseActivity, the safe
     * cast yields null and nothing starts.
     */
    private fun callAction(phone: String = phoneToAction, action: String = Intent.ACTION_DIAL) {
        phoneToAction = phone.phoneByMask(employeesViewModel.maskPhone)
        val callIntent = Intent(action, Uri.parse("tel:$phoneToAction"))
        (requireActivity() as? BaseActivity)?.startIntent(callIntent)
    }

    inner class SwipeListener : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            Timber.d("Swipe employees")
            // Sets the spinner at once. LoadingObserver later sets it from loadingStatus.
            swipeRefresh.isRefreshing = true
            employeesViewModel.loadData()
        }
    }

    inner class LoadingObserver : Observer<Boolean> {
        override fun onChanged(loading: Boolean?) {
            // A null value leaves the spinner as it is.
            loading?.run {
                swipeRefresh.isRefreshing = this
                if (this) Timber.d("Not Loading")
                else Timber.d("Loading ...")
            }
        }
    }

    inner class EmployeesObserver : Observer<List<EmployeeEntity>> {
        override fun onChanged(employees: List<EmployeeEntity>) {
            Timber.d("Employees out: $employees")
            // An empty list shows the placeholder and empties the adapter, so no old rows stay.
            if (employees.isEmpty()) {
                defaultFrame.visibility = View.VISIBLE
                employeesAdapter.setData(employees)
            } else {
                defaultFrame.visibility = View.GONE
                employeesAdapter.setData(employees)
            }
        }
    }

    inner class EmployeesResultObserver : Observer<ApiResponse<LatestLoginsListResponse>> {
        override fun onChanged(remEmployees: ApiResponse<LatestLoginsListResponse>?) {
            // Only Failure responses are handled; other responses are ignored here.
            if (remEmployees is Failure) {
                Timber.d("ShowSnack")
                when (remEmployees.code) {
                    // The unauthorized code returns without any message.
                    RemAuthenticator.UNAUTHORIZED_CODE -> return
                    // Code 409 goes to the activity's shared error handling, with defaultFrame
                    // passed as the view to use.
                    409 -> (requireActivity() as BaseActivity).processRequestError(
                        remEmployees,
                        defaultFrame
                    )
                    else -> {
                        // A string resource id takes precedence over the raw error message.
                        val message =
                            remEmployees.stringId?.let { getString(it) } ?: remEmployees.errorMessage
                        val snack =
                            Snackbar.make(swipeRefresh, message, Snackbar.LENGTH_LONG).apply {
                                setBackgroundTint(resources.getColor(R.color.red100_mobile))
                                val snackBarView = this.view
                                // Changing the snackbar's gravity to TOP shows it at the top of
                                // its parent instead of the bottom.
                                val params = snackBarView.layoutParams as FrameLayout.LayoutParams
                                params.gravity = Gravity.TOP
                                snackBarView.layoutParams = params
                            }
                        snack.show()
                    }
                }
            }
        }
    }

}
