/*
 * Shows a list of EmployeeEntity rows in item_employee, hiding or showing each field and the call
 * and SMS buttons according to six visibility flags. The flags are read once from the app's
 * preferences file when the adapter is built. After that, onSharedPreferenceChanged updates them,
 * but only if the owner registers the adapter with SharedPreferences. Each flag change, and each
 * setData, redraws every row. The call and SMS buttons carry the phone number in their view tag,
 * and onClick hands it to the registered ClickListener as a one-item list.
 */
package com.beldaren.remonlineowner.ui.employees

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

class EmployeesAdapter(private val context: Context?, private val pattern: String) : RecyclerView.Adapter<EmployeesAdapter.ViewHolderEmployee>(), SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * onSharedPreferenceChanged matches the changed key against these literal strings, not against
     * the R.string keys read in init. A change is therefore applied only when its key equals one
     * of these literals.
     */
    private companion object {
        @Deprecated ("")
        val strNameSurname = "rem_name_surname"
        @Deprecated ("")
        val strRole = "rem_role"
        @Deprecated ("")
        val strEntrance = "rem_entrance"
        @Deprecated ("")
        val strIP = "rem_ip"
        @Deprecated ("")
        val strCall = "rem_call"
        @Deprecated ("")
        val strSMS = "rem_sms"
    }

    /**
     * Stays null until setClickListener is called, and taps made before then are ignored.
     */
    private var listener: ClickListener? = null
    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    private var employees: List<EmployeeEntity> = emptyList()

    // Shared Preferences
    private var visibleNameSurname = true
    private var visibleRole = true
    private var visibleEntrance = true
    private var visibleIP = true
    private var visibleCall = true
    private var visibleSMS = true


    /**
     * If context is null, preferences is null and every flag stays true through the elvis
     * fallback. A missing key also defaults to true, so every field is shown unless a preference
     * turns it off.
     */
    init {
        // Load data from preferences
        val preferences = context?.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        visibleNameSurname = preferences?.getBoolean(context?.getString(R.string.prefs_name_surname), true) ?: true
        visibleRole = preferences?.getBoolean(context?.getString(R.string.prefs_role), true) ?: true
        visibleEntrance = preferences?.getBoolean(context?.getString(R.string.prefs_entrance), true) ?: true
        visibleIP = preferences?.getBoolean(context?.getString(R.string.prefs_ip), true) ?: true
        visibleCall = preferences?.getBoolean(context?.getString(R.string.prefs_call_button), true) ?: true
        visibleSMS = preferences?.getBoolean(context?.getString(R.string.prefs_sms_button), true) ?: true
    }

    // Holder container
    class ViewHolderEmployee(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per inflated row and reused each time the holder is
         * rebound.
         */
        val employeeName: TextView = itemView.findViewById(R.id.employee_name)
        val employeeRole: TextView = itemView.findViewById(R.id.employee_role_exact)
        val additionalInfoLayout: RelativeLayout = itemView.findViewById(R.id.additional_info)
        val employeeEntrance: TextView = itemView.findViewById(R.id.employee_entrance_exact)
        val employeeEntranceTitle: TextView = itemView.findViewById(R.id.employee_entrance)
        val employeeIP: TextView = itemView.findViewById(R.id.employee_ip_exact)
        val employeeIPTitle: TextView = itemView.findViewById(R.id.employee_ip)
        val buttonCall: FrameLayout = itemView.findViewById(R.id.employee_frame_call)
        val buttonSMS: FrameLayout = itemView.findViewById(R.id.employee_frame_sms)
    }

    interface ClickListener {
        fun onPhoneClick(phones: List<String>)
        fun onSmsClick(phones: List<String>)
    }

    fun setClickListener(listener: ClickListener) {
        this.listener = listener
    }

    /**
     * Keeps the caller's list reference rather than a copy, and notifyDataSetChanged rebinds all
     * rows.
     */
    fun setData(list: List<EmployeeEntity>) {
        employees = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderEmployee {
        return ViewHolderEmployee(LayoutInflater.from(parent.context).inflate(R.layout.item_employee, parent, false))
    }

    /**
     * Holders are recycled, so every branch sets visibility both ways and clears or sets click
     * listeners. Without that, a row would keep the previous employee's state. The additional-info
     * block at the end is shown only if the entrance or IP line ends up visible. For example, with
     * both flags on, a null entrance date and an empty IP hide the whole block.
     */
    override fun onBindViewHolder(holder: ViewHolderEmployee, position: Int) {
        // Name and surname
        if(visibleNameSurname) {
            holder.employeeName.text = employees[position].name
            holder.employeeName.visibility = View.VISIBLE
        }
        else
            holder.employeeName.visibility = View.GONE

        // Role
        if(visibleRole) {
            holder.employeeRole.text = employees[position].role
            holder.employeeRole.visibility = View.VISIBLE
        }
        else
            holder.employeeRole.visibility = View.GONE

        // Entrance time
        if(visibleEntrance && employees[position].entranceDate != null) {
            // The entrance time is formatted with the pattern given to the constructor.
            holder.employeeEntrance.text = employees[position].entranceDate?.time?.toDate(pattern, context = holder.itemView.context)
            holder.employeeEntrance.visibility = View.VISIBLE
            holder.employeeEntranceTitle.visibility = View.VISIBLE
        }
        else {
            holder.employeeEntrance.visibility = View.GONE
            holder.employeeEntranceTitle.visibility = View.GONE
        }

        // IP-address
        if(visibleIP) {
            // A null or empty IP hides both the value and its title even when the IP flag is on.
            if(employees[position].ipAddress.isNullOrEmpty()) {
                holder.employeeIP.visibility = View.GONE
                holder.employeeIPTitle.visibility = View.GONE
            }
            else {
                holder.employeeIP.text = employees[position].ipAddress
                holder.employeeIP.visibility = View.VISIBLE
                holder.employeeIPTitle.visibility = View.VISIBLE
            }
        }
        else {
            holder.employeeIP.visibility = View.GONE
            holder.employeeIPTitle.visibility = View.GONE
        }

        // Call button
        if(visibleCall) {
            // The call and SMS buttons both depend on the same phoneNumber. When it is null or
            // empty, each button is hidden and its listener removed.
            if(employees[position].phoneNumber.isNullOrEmpty()) {
                holder.buttonCall.visibility = View.GONE
                holder.buttonCall.setOnClickListener(null)
            }
            else {
                // onClick reads this tag back as the number to pass to the listener.
                holder.buttonCall.tag = employees[position].phoneNumber
                holder.buttonCall.visibility = View.VISIBLE
                holder.buttonCall.setOnClickListener(this)
            }
        }
        else {
            holder.buttonCall.visibility = View.GONE
            holder.buttonCall.setOnClickListener(null)
        }

        // SMS button
        if(visibleSMS) {
            if(employees[position].phoneNumber.isNullOrEmpty()) {
                holder.buttonSMS.visibility = View.GONE
                holder.buttonSMS.setOnClickListener(null)
            }
            else {
                holder.buttonSMS.tag = employees[position].phoneNumber
                holder.buttonSMS.visibility = View.VISIBLE
                holder.buttonSMS.setOnClickListener(this)
            }
        }
        else {
            holder.buttonSMS.visibility = View.GONE
            holder.buttonSMS.setOnClickListener(null)
        }

        // Additional info
        holder.additionalInfoLayout.visibility = if ((visibleEntrance && employees[position].entranceDate != null) || (visibleIP && !employees[position].ipAddress.isNullOrEmpty())) View.VISIBLE else View.GONE
    }

    /**
     * One row per employee in the current list.
     */
    override fun getItemCount() =
            employees.size


    // Shared Preferences
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null preferences object or an unmatched key changes nothing and triggers no redraw.
        if(sharedPreferences != null) {
            when(key) {
                strNameSurname -> {
                    // Falls back to true if the key was removed from preferences.
                    visibleNameSurname = sharedPreferences.getBoolean(key, true)
                    notifyDataSetChanged()
                }
                strRole -> {
                    visibleRole = sharedPreferences.getBoolean(key, true)
                    notifyDataSetChanged()
                }
                strEntrance -> {
                    visibleEntrance = sharedPreferences.getBoolean(key, true)
                    notifyDataSetChanged()
                }
                strIP -> {
                    visibleIP = sharedPreferences.getBoolean(key, true)
                    notifyDataSetChanged()
                }
                strCall -> {
                    visibleCall = sharedPreferences.getBoolean(key, true)
                    notifyDataSetChanged()
                }
                strSMS -> {
                    visibleSMS = sharedPreferences.getBoolean(key, true)
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The button is identified by its view id, and its tag is read as the phone number. If the
     * listener's handling throws ActivityNotFoundException, it is caught, so the tap simply does
     * nothing.
     */
    override fun onClick(v: View?) {
        try {
            if(v != null) {
                if(v.id == R.id.employee_frame_call)
                    listener?.onPhoneClick(listOf(v.tag as String))
                if(v.id == R.id.employee_frame_sms)
                    listener?.onSmsClick(listOf(v.tag as String))
            }
        }
        catch(ex: ActivityNotFoundException) { }
    }

}
