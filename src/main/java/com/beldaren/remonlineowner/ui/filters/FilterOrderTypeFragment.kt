/*
 * Shows the order type list for the filter screen, with a check per type and a button that
 * switches all types on or off. onCreateView must get the activity-scoped ViewModel before
 * onViewCreated reads the types and checked ids from it. The adapter owns the current selection.
 * The button keeps its on or off mode in its view tag, and getOrderTypes reads the final checked
 * ids from the adapter.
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

class FilterOrderTypeFragment : BaseFragment() {
    private lateinit var filterOrderTypesViewModel: FilterOrderTypesViewModel


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Using the activity as owner lets other fragments of that activity share this instance.
        // Throws when viewModelFactory is null.
        filterOrderTypesViewModel = ViewModelProvider(
                requireActivity(),
                viewModelFactory!!
        ).get(FilterOrderTypesViewModel::class.java)

        return inflater.inflate(R.layout.fragment_filter_order_types, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = OrderTypesFilterAdapter()

        // orderTypes is a getter over the use case, so this log and the next line each fetch the
        // list.
        Timber.d("OrderTypes got: ${filterOrderTypesViewModel.orderTypes}")

        val listOfOrderTypes = filterOrderTypesViewModel.orderTypes
        val listOfCheckedOrderTypes = filterOrderTypesViewModel.checkedOrderTypes

        adapter.setData(listOfOrderTypes, listOfCheckedOrderTypes)

        // Only the counts are compared. For example, 4 types with 4 checked ids set the label to
        // turn off all and the tag to true, while 4 types with 2 checked set turn on all and
        // false.
        if (listOfOrderTypes.size == listOfCheckedOrderTypes.size) {
            requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text = resources.getString(R.string.button_turn_off_all)
            requireView().findViewById<FrameLayout>(R.id.filter_order_types_button_select_all).tag = true
        } else {
            requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text = resources.getString(R.string.button_turn_on_all)
            requireView().findViewById<FrameLayout>(R.id.filter_order_types_button_select_all).tag = false
        }

        Timber.d("Locations checked got: ${filterOrderTypesViewModel.checkedOrderTypes}")

        requireView().findViewById<RecyclerView>(R.id.filter_order_types_recycler).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.filter_order_types_recycler).adapter = adapter

        // The Boolean tag is assigned above before any click, so the cast holds. A click switches
        // the adapter, the tag and the label in one step.
        requireView().findViewById<FrameLayout>(R.id.filter_order_types_button_select_all).setOnClickListener {
            val state = it.tag as Boolean
            if (state) {
                adapter.deselectAll()
                it.tag = false
                requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text = resources.getString(R.string.button_turn_on_all)
            } else {
                adapter.selectAll()
                it.tag = true
                requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text = resources.getString(R.string.button_turn_off_all)
            }
        }
    }

    /**
     * Needs the view to exist, because requireView throws otherwise. The result comes straight
     * from the adapter's current checked ids.
     */
    fun getOrderTypes(): ArrayList<Int> {
        val adapter = requireView().findViewById<RecyclerView>(R.id.filter_order_types_recycler).adapter as OrderTypesFilterAdapter
        return adapter.getCheckedOrderTypes()
    }
}
