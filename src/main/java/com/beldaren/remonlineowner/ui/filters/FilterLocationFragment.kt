/*
 * Shows the branch list for the filter screen, with a check per branch and a button that switches
 * every branch on or off. The ViewModel is taken from the activity scope in onCreateView, and
 * onViewCreated then reads the branches and checked ids from it. The adapter holds the live
 * selection. The toggle button stores its current mode in its view tag, and getLocations later
 * reads the chosen ids back from the adapter.
 */
package com.beldaren.remonlineowner.ui.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseFragment

import timber.log.Timber

class FilterLocationFragment : BaseFragment() {
    private lateinit var filterLocationsViewModel: FilterLocationsViewModel


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Scoped to the activity, so fragments of the same activity share one instance. Throws if
        // viewModelFactory is null.
        filterLocationsViewModel = ViewModelProvider(
                requireActivity(),
                viewModelFactory!!
        ).get(FilterLocationsViewModel::class.java)

        return inflater.inflate(R.layout.fragment_filter_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = LocationsFilterAdapter(requireContext())

        // Each read of branches goes through the use case again, so this log and the next line
        // fetch the list separately.
        Timber.d("Locations got: ${filterLocationsViewModel.branches}")

        val listOfLocations = filterLocationsViewModel.branches
        val listOfCheckedLocations = filterLocationsViewModel.checkedBranches

        adapter.setData(listOfLocations, listOfCheckedLocations)

        // Decided by count alone. With 3 branches and 3 checked ids, the label reads turn off all
        // and the tag is true.
        if (listOfLocations.size == listOfCheckedLocations.size) {
            requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text = resources.getString(R.string.button_turn_off_all)
            requireView().findViewById<FrameLayout>(R.id.filter_location_button_select_all).tag = true
        } else {
            requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text = resources.getString(R.string.button_turn_on_all)
            requireView().findViewById<FrameLayout>(R.id.filter_location_button_select_all).tag = false
        }

        Timber.d("Locations checked got: ${filterLocationsViewModel.checkedBranches}")

        requireView().findViewById<RecyclerView>(R.id.filter_location_recycler).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.filter_location_recycler).adapter = adapter

        // The tag is always set to a Boolean above before this listener can run, so the cast
        // holds. Each click flips the adapter selection, the tag and the label together.
        requireView().findViewById<FrameLayout>(R.id.filter_location_button_select_all).setOnClickListener {
            val state = it.tag as Boolean
            if (state) {
                adapter.deselectAll()
                it.tag = false
                requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text = resources.getString(R.string.button_turn_on_all)
            } else {
                adapter.selectAll()
                it.tag = true
                requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text = resources.getString(R.string.button_turn_off_all)
            }
        }
    }

    /**
     * Valid only while the view exists, since requireView throws otherwise. Returns the ids the
     * adapter currently marks as checked.
     */
    fun getLocations(): ArrayList<Int> {
        val adapter = requireView().findViewById<RecyclerView>(R.id.filter_location_recycler).adapter as LocationsFilterAdapter
        return adapter.getCheckedLocations()
    }
}
