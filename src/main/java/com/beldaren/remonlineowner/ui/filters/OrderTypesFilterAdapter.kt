/*
 * Shows the company's order types as a checkable list between spacer header and footer rows. The
 * ticked type ids are kept in two structures that change together: a list returned to callers and
 * an id-to-checked map read when binding. setData loads rows and selection, a click toggles one
 * row in place, and selectAll or deselectAll rebind every row. Rows reuse the branch row layout
 * and fill only its name and checkbox views.
 */
package com.beldaren.remonlineowner.ui.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config

import timber.log.Timber

class OrderTypesFilterAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val data = arrayListOf<Config.Company.OrderTypes>()

    private val selectedOrderTypes = arrayListOf<Int>()
    private val checkedOrderTypes = hashMapOf<Int, Boolean>()

    /**
     * Flips the row based on the state its checkbox shows, reading the order type id from the
     * frame tag; the checkbox is changed directly, with no adapter notification.
     */
    val orderTypeCheckListener = View.OnClickListener { v ->
        val itemId = v?.tag as Int
        val frame = v as LinearLayout
        // The checkbox is the third child of the item frame
        val checkBox = frame.getChildAt(2) as CheckBox

        if(!checkBox.isChecked) {
            selectedOrderTypes.add(itemId)
            checkedOrderTypes[itemId] = true
            checkBox.isChecked = true
        } else {
            // remove drops only the first occurrence of the id, so a duplicate passed to setData
            // stays in the list.
            selectedOrderTypes.remove(itemId)
            checkedOrderTypes[itemId] = false
            checkBox.isChecked = false
        }
    }

    /**
     * The map is filled only for ids that match an order type in newData, while the returned list
     * keeps every id from checkedItems.
     */
    fun setData(newData: ArrayList<Config.Company.OrderTypes>, checkedItems: ArrayList<Int>) {
        Timber.d("Setting items: $newData - \n $checkedItems")
        data.clear()
        data.addAll(newData)

        selectedOrderTypes.clear()
        selectedOrderTypes.addAll(checkedItems)
        checkedOrderTypes.clear()

        for (ii in 0..data.size- 1) {
            selectedOrderTypes.forEach { l ->
                if (l == data[ii].id) checkedOrderTypes[l] = true
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Returns the live internal list, which later clicks and select calls keep changing.
     */
    fun getCheckedOrderTypes(): ArrayList<Int> {
        return selectedOrderTypes
    }

    /**
     * Entries for ids no longer in data stay in the map but have no row.
     */
    fun selectAll() {
        selectedOrderTypes.clear()

        data.forEach { orderType ->
            selectedOrderTypes.add(orderType.id)
            checkedOrderTypes[orderType.id] = true
        }

        notifyDataSetChanged()
    }

    fun deselectAll() {
        selectedOrderTypes.clear()
        checkedOrderTypes.clear()

        notifyDataSetChanged()
    }

    /**
     * Position 0 is the header and itemCount - 1 the footer; with no order types those are
     * positions 0 and 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            position == itemCount - 1 -> TYPE_FOOTER

            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_HEADER -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_spacing_header, parent, false)
                HeaderFooterHolder(v)
            }
            TYPE_FOOTER -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_spacing_footer, parent, false)
                HeaderFooterHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_with_checkbox, parent, false)
                OrderTypeHolder(v)
            }
        }
    }

    /**
     * Only order type rows are bound; the data index is position - 1 to skip the header.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is OrderTypeHolder -> {
                holder.orderTypeFrame.tag = data[position - 1].id
                // A missing map entry is not equal to true, so the box shows unchecked.
                holder.orderTypeCheckBox.isChecked = checkedOrderTypes[data[position - 1].id] == true
                holder.orderTypeFrame.setOnClickListener(orderTypeCheckListener)

                holder.orderTypeName.text = data[position - 1].title
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size + 2
    }

    /**
     * Fetches views by the branch layout's ids; each !! throws at creation if its view is absent.
     */
    inner class OrderTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderTypeName = itemView.findViewById<TextView>(R.id.item_location_name)!!
        val orderTypeCheckBox = itemView.findViewById<CheckBox>(R.id.item_location_checkbox)!!
        val orderTypeFrame = itemView.findViewById<LinearLayout>(R.id.item_location_frame)!!

        init {
            orderTypeFrame.setOnClickListener(orderTypeCheckListener)
        }
    }

    class HeaderFooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View type ids shared by getItemViewType and onCreateViewHolder.
     */
    companion object {
        val TYPE_HEADER = 0
        val TYPE_ITEM = 1
        val TYPE_FOOTER = 2
    }
}
