/*
 * Hosts one filter editor, chosen by the int passed under PARAMETER_KEY, and returns its result to
 * the calling activity. onCreate maps the parameter to a fragment, keeps that fragment in the
 * matching field and records the choice in currentFragment. On back or up, setResultAndFinish
 * reads the current selection from that same fragment, packs it into a result Intent and finishes.
 * The fragment fields and currentFragment carry the state from creation to exit, so each branch
 * must set both together.
 */
package com.beldaren.remonlineowner.ui.filters

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import com.google.android.material.appbar.MaterialToolbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import timber.log.Timber

//Exchanger for parameters and values between Parent Activity and Fragments with inner data and ViewModel
class FilterParameterActivity : BaseActivity() {

	/**
	 * Holds one of the PARAMETER_* codes, or 0 when the extra was missing or matched no branch;
	 * setResultAndFinish switches on this value.
	 */
	private var currentFragment = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_filter_parameter)
		setStatusBar()

		setSupportActionBar(findViewById(R.id.filter_parameter_toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar)
			?.navigationIcon
			?.setColorFilter(resources.getColor(R.color.blue_primary), PorterDuff.Mode.SRC_ATOP)


		// A missing extra defaults to 0, which matches no branch, so no fragment is attached and
		// the toolbar keeps its default title.
		val parameter = intent.getIntExtra(PARAMETER_KEY, 0)

		Timber.d("Got intent with $parameter")

		when(parameter){
			PARAMETER_LOCATION -> {
				// Inside apply, this is the new fragment, so the transaction attaches the same
				// instance that the field keeps and that is later asked for its result.
				filterLocationFragment = FilterLocationFragment().apply {
					supportFragmentManager.beginTransaction()
						.replace(R.id.filter_parameter_fragment_frame, this)
						.commit()
				}
				findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar).title = resources.getString(R.string.label_location_filter)
				currentFragment = PARAMETER_LOCATION
			}

			PARAMETER_STARS -> {
				filterStarFragment = FilterStarFragment().apply {
					supportFragmentManager.beginTransaction()
						.replace(R.id.filter_parameter_fragment_frame, this)
						.commit()
				}
				findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar).title = resources.getString(R.string.label_review_filter)
				currentFragment = PARAMETER_STARS
			}

			PARAMETER_ORDER_TYPE -> {
				filterOrderTypeFragment = FilterOrderTypeFragment().apply {
					supportFragmentManager.beginTransaction()
						.replace(R.id.filter_parameter_fragment_frame, this)
						.commit()
				}
				findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar).title = resources.getString(R.string.label_order_type_filter)
				currentFragment = PARAMETER_ORDER_TYPE
			}
		}
	}

	// Fragments management
	private var filterStarFragment: FilterStarFragment? = null
	private var filterLocationFragment: FilterLocationFragment? = null
	private var filterOrderTypeFragment: FilterOrderTypeFragment? = null


	/**
	 * Each branch reads the live selection from the fragment stored for currentFragment and calls
	 * finish only inside that branch; if the field is null or currentFragment is 0, no result is
	 * set and the activity stays open.
	 */
	private fun setResultAndFinish(){
		when(currentFragment){
			PARAMETER_LOCATION -> {
				filterLocationFragment?.let{
					val locations = it.getLocations()

					Timber.d("Saving result for Stars: $locations")
					val intent = Intent()
					// Locations are returned as an int array, so a list of 3 and 7 becomes
					// intArrayOf(3, 7) under RETURN_LOCATIONS_KEY.
					intent.putExtra(RETURN_LOCATIONS_KEY, locations.toIntArray())
					setResult(RESULT_OK, intent)
					finish()
				}
			}

			PARAMETER_STARS -> {

				filterStarFragment?.let{
					val result = it.getResult()

					Timber.d("Saving result for Stars: ${result.first} ${result.second}")
					val intent = Intent()
					// The star range is returned as two separate ints, lower bound first, for
					// example 2 and 4.
					intent.putExtra(RETURN_FIRST_RATE_KEY, result.first)
					intent.putExtra(RETURN_SECOND_RATE_KEY, result.second)
					setResult(RESULT_OK, intent)
					finish()
				}
			}

			PARAMETER_ORDER_TYPE -> {
				filterOrderTypeFragment?.let{
					val orderTypes = it.getOrderTypes()

					Timber.d("Saving result for OrderTypes: $orderTypes")
					val intent = Intent()
					intent.putExtra(RETURN_ORDER_TYPES_KEY, orderTypes.toIntArray())
					setResult(RESULT_OK, intent)
					finish()
				}
			}
		}
	}

	override fun onSupportNavigateUp(): Boolean {
		setResultAndFinish()
		// Runs after finish, so the closing screen slides out while the screen it reveals does not
		// animate.
		overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_left_right)
		return true
	}

	/**
	 * Back does not call super, so leaving this screen depends on setResultAndFinish reaching
	 * finish.
	 */
	override fun onBackPressed() {
		setResultAndFinish()
		overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_left_right)
	}

	companion object {
		/**
		 * Result extra keys read by the caller; the two rate keys carry Ints and the other two
		 * carry IntArrays.
		 */
		const val RETURN_FIRST_RATE_KEY = "returnFirstRateKey"
		const val RETURN_SECOND_RATE_KEY = "returnSecondRateKey"
		const val RETURN_LOCATIONS_KEY = "returnLocationsKey"
		const val RETURN_ORDER_TYPES_KEY = "returnOrderTypesKey"

		const val PARAMETER_KEY = "parameterKey"
		/**
		 * Values for the PARAMETER_KEY extra; 0 is not among them, so it is the default for a
		 * missing extra.
		 */
		const val PARAMETER_LOCATION = 1
		const val PARAMETER_STARS = 2
		const val PARAMETER_ORDER_TYPE = 3
	}
}
