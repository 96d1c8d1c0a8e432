/*
 * Shows company branches as a checkable list between a spacer header row and a spacer footer row,
 * and tracks which branch ids are ticked. Selection is kept in two structures that change
 * together: an id list handed back to callers, and an id-to-checked map that binding reads to set
 * each checkbox. setData loads the rows and the starting selection; row clicks, selectAll and
 * deselectAll then edit both structures. Adapter position p shows data[p - 1], because position 0
 * is the header.
 */
package com.beldaren.remonlineowner.ui.filters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config

class LocationsFilterAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Branch rows in display order; adapter position p shows data[p - 1].
     */
    private val data = arrayListOf<Config.Company.Branches>()

    /**
     * Selected ids in the order they were added; this is the list getCheckedLocations returns.
     */
    private val selectedLocations = arrayListOf<Int>()
    /**
     * Checked state per branch id, read in onBindViewHolder; a missing key counts as unchecked.
     */
    private val checkedLocations = hashMapOf<Int, Boolean>()

    /**
     * Toggles one row from its checkbox's current state, reading the branch id from the frame tag
     * set during binding. It changes the checkbox directly without notifying the adapter, so only
     * that row updates on screen.
     */
    val locationCheckListener = View.OnClickListener { v ->
        val itemId = v?.tag as Int
        val frame = v as LinearLayout
        // The checkbox is the third child of the item frame
        val checkBox = frame.getChildAt(2) as CheckBox

        if(!checkBox.isChecked) {
            selectedLocations.add(itemId)
            checkedLocations[itemId] = true
            checkBox.isChecked = true
        } else {
            // Removes only the first matching id, so an id passed twice to setData stays selected
            // after one uncheck.
            selectedLocations.remove(itemId)
            checkedLocations[itemId] = false
            checkBox.isChecked = false
        }
    }

    /**
     * Replaces rows and selection. The map gets true only for checked ids that match a branch in
     * newData, so an unmatched id stays in the returned list but ticks no box. Example: branch ids
     * 5 and 7 with checkedItems 7 and 9 give the list [7, 9] and the map {7: true}.
     */
    fun setData(newData: ArrayList<Config.Company.Branches>, checkedItems: ArrayList<Int>) {
        data.clear()
        data.addAll(newData)

        selectedLocations.clear()
        selectedLocations.addAll(checkedItems)
        checkedLocations.clear()

        // With no branches the range 0..-1 is empty, so the map stays empty.
        for (ii in 0..data.size- 1) {
            selectedLocations.forEach { l ->
                if (l == data[ii].id) checkedLocations[l] = true
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Hands out the adapter's own list rather than a copy, so later clicks, selectAll and
     * deselectAll change what the caller holds.
     */
    fun getCheckedLocations(): ArrayList<Int> {
        return selectedLocations
    }

    /**
     * Rebuilds the list from the current rows; map entries for ids not in data are left as they
     * were, with no row to show them.
     */
    fun selectAll() {
        selectedLocations.clear()

        data.forEach { loc ->
            selectedLocations.add(loc.id)
            checkedLocations[loc.id] = true
        }

        notifyDataSetChanged()
    }

    fun deselectAll() {
        selectedLocations.clear()
        checkedLocations.clear()

        notifyDataSetChanged()
    }

    /**
     * Example: three branches give itemCount 5, so 0 is the header, 4 the footer and 1 to 3 are
     * branches; with no branches, positions 0 and 1 are the header and footer only.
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
                LocationHolder(v)
            }
        }
    }

    /**
     * Header and footer holders need no binding and fall through; every view of a recycled
     * LocationHolder is set here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is LocationHolder -> {
                holder.locationFrame.tag = data[position - 1].id
                // Comparing with true turns a missing or false entry into unchecked.
                holder.locationCheckBox.isChecked = checkedLocations[data[position - 1].id] == true
                holder.locationFrame.setOnClickListener(locationCheckListener)

                holder.locationName.text = data[position - 1].name

                // The flag is also cleared in the else branch because a recycled view may still
                // carry strike-through from an archived branch bound earlier.
                if(data[position - 1].archived) {
                    holder.locationName.paintFlags =
                        holder.locationName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    holder.locationName.paintFlags =
                        holder.locationName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }

                // An icon value outside 0 to 3 makes no call, so the ImageView keeps the image it
                // last showed.
                when(data[position - 1].icon) {
                    0 -> holder.locationIcon.setImageResource(R.drawable.branch_type1)
                    1 -> holder.locationIcon.setImageResource(R.drawable.branch_type3)
                    2 -> holder.locationIcon.setImageResource(R.drawable.branch_type2)
                    3 -> holder.locationIcon.setImageResource(R.drawable.branch_type4)
                }

                // Likewise, a color outside 0 to 11 leaves the previous color filter in place.
                when(data[position - 1].color) {
                    0 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_0))
                    1 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_1))
                    2 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_2))
                    3 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_3))
                    4 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_4))
                    5 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_5))
                    6 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_6))
                    7 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_7))
                    8 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_8))
                    9 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_9))
                    10 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_10))
                    11 -> holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_11))
                }
            }
        }
    }

    /**
     * Two extra rows for the header and footer.
     */
    override fun getItemCount(): Int {
        return data.size + 2
    }

    /**
     * Looks up the row's views once per holder; each !! throws at creation if the inflated layout
     * lacks that id.
     */
    inner class LocationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val locationIcon = itemView.findViewById<ImageView>(R.id.item_location_icon)!!
        val locationName = itemView.findViewById<TextView>(R.id.item_location_name)!!
        val locationCheckBox = itemView.findViewById<CheckBox>(R.id.item_location_checkbox)!!
        val locationFrame = itemView.findViewById<LinearLayout>(R.id.item_location_frame)!!

        init {
            locationFrame.setOnClickListener(locationCheckListener)
        }
    }

    /**
     * Shared by the header and footer, which only show their inflated layouts.
     */
    class HeaderFooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        val TYPE_HEADER = 0
        val TYPE_ITEM = 1
        val TYPE_FOOTER = 2
    }
}
