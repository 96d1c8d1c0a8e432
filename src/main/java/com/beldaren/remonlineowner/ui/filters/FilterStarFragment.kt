/*
 * Shows a star rating range on a two-thumb slider, starting from values supplied by the
 * activity-scoped view model, and lets the host activity read the chosen range back. onCreateView
 * fetches the view model. onViewCreated seeds the slider and the two labels, then wires the change
 * and reset listeners. getResult reads the slider itself, so the returned range is whatever the
 * slider holds at exit, not anything stored in the view model.
 */
package com.beldaren.remonlineowner.ui.filters

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.slider.RangeSlider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseFragment
import timber.log.Timber

class FilterStarFragment : BaseFragment(){

	private lateinit var filterStarsViewModel: FilterStarsViewModel

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		// Scoping the provider to the activity shares one FilterStarsViewModel instance with any
		// other fragment of the same activity; viewModelFactory must already be set, or the !!
		// throws.
		filterStarsViewModel = ViewModelProvider(requireActivity(), viewModelFactory!!).get(FilterStarsViewModel::class.java)

		return inflater.inflate(R.layout.fragment_filter_star, container, false)
	}

	@SuppressLint("SetTextI18n")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val starsValues = filterStarsViewModel.getStarsValues()
		Timber.d("Initial values got : $starsValues")

		//Initial state init
		view.findViewById<RangeSlider>(R.id.filter_star_slider)
			.setValues(listOf(starsValues.first.toFloat(), starsValues.second.toFloat()))


		view.findViewById<TextView>(R.id.filter_star_input_from).text = starsValues.first.toString()
		view.findViewById<TextView>(R.id.filter_star_input_to).text = starsValues.second.toString()

		// Keeps the labels in step with the thumbs and shows the reset button only when the range
		// differs from the default 1 to 5; dragging to 2..5, for example, shows it.
		view.findViewById<RangeSlider>(R.id.filter_star_slider).addOnChangeListener { slider, _, _ ->
			Timber.d("Values changed: ${slider.valueFrom} ${slider.valueTo} ${slider.values}")

			view.findViewById<TextView>(R.id.filter_star_input_from).text = slider.values[0].toInt().toString()
			view.findViewById<TextView>(R.id.filter_star_input_to).text = slider.values[1].toInt().toString()

			if(slider.values[0] != 1f || slider.values[1] != 5f){
				view.findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.VISIBLE
			}else{
				view.findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.GONE
			}
		}

		// Reset button is shown only for non-default values
		if(starsValues.first != 1 || starsValues.second != 5){
			view.findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.VISIBLE
		}else{
			view.findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.GONE
		}

		//Reset input click
		view.findViewById<FrameLayout>(R.id.filter_star_button_reset).setOnClickListener {
			// Restores the default 1 to 5 range in the labels and the slider, then hides the
			// button itself.
			view.findViewById<TextView>(R.id.filter_star_input_from).text = "1"
			view.findViewById<TextView>(R.id.filter_star_input_to).text = "5"

			view.findViewById<RangeSlider>(R.id.filter_star_slider)
				.setValues(listOf(1f, 5f))

			it.visibility = View.GONE
		}


	}

	/**
	 * Needs the fragment view to exist, otherwise the !! throws; slider floats are truncated to
	 * Int, so 3.0 becomes 3.
	 */
	fun getResult(): Pair<Int, Int>{
		return Pair(
			getView()?.findViewById<RangeSlider>(R.id.filter_star_slider)!!.values[0].toInt(),
			getView()?.findViewById<RangeSlider>(R.id.filter_star_slider)!!.values[1].toInt()
		)
	}

}
