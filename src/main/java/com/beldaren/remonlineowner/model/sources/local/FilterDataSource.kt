/*
 * Stores the user's report, review and cash-box filters, the branch, cash-box and order-type id
 * lists, and a payment date range in one private SharedPreferences file, each as a Gson JSON
 * string or a Boolean. Each filter has a JSON body and a separate active flag, so a filter can be
 * kept while switched off. Readers treat a missing key as "nothing saved" and return null or an
 * empty list. Writers replace the whole stored value. clearData removes every key this class
 * writes.
 */
package com.beldaren.remonlineowner.model.sources.local

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.entities.BranchesEntity
import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxesEntity
import com.beldaren.remonlineowner.model.sources.local.entities.OrderTypesEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReportFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

import javax.inject.Inject

import timber.log.Timber

class FilterDataSource @Inject constructor(private val context: Context) : IFilterDataSource {
    /**
     * The file name comes from a string resource, so any other class opening the same name shares
     * these keys. clearData removes only the keys listed there.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(context.resources.getString(R.string.prefs_name), Context.MODE_PRIVATE)
    private val gsonConverter = Gson()

    /**
     * A missing key reads as "" via the default, which maps to null. Any saved text goes to Gson,
     * so stored JSON must still match the current ReportFilterEntity shape.
     */
    override fun getReportFilter(): ReportFilterEntity? {
        prefs.getString("report_filter", "")!!.let {
            return if (it.isNotEmpty()) {
                gsonConverter.fromJson(it, ReportFilterEntity::class.java)
            } else null
        }
    }

    /**
     * Defaults to false, so a filter that was never switched on, or was removed by clearData,
     * counts as inactive.
     */
    override fun getReportFilterActiveState(): Boolean {
        return prefs.getBoolean("report_filter_active", false)
    }

    /**
     * The body key is the plural "reviews_filter" while the flag is "review_filter_active". Save,
     * read and clearData must keep these exact spellings.
     */
    override fun getReviewFilter(): ReviewFilterEntity? {
        prefs.getString("reviews_filter", "")!!.let {
            return if (it.isNotEmpty()) {
                gsonConverter.fromJson(it, ReviewFilterEntity::class.java)
            } else null
        }
    }

    override fun getReviewFilterActiveState(): Boolean {
        return prefs.getBoolean("review_filter_active", false)
    }

    override fun getCashBoxFilter(): CashBoxFilterEntity? {
        prefs.getString("cashbox_filter", "")!!.let {
            return if (it.isNotEmpty()) {
                gsonConverter.fromJson(it, CashBoxFilterEntity::class.java)
            } else null
        }
    }

    override fun getCashBoxFilterActiveState(): Boolean {
        return prefs.getBoolean("cashbox_filter_active", false)
    }

    /**
     * commit writes to disk synchronously on the calling thread, and its Boolean result is
     * dropped. The in-memory value is visible to the getters at once either way.
     */
    override fun saveReportFilter(filter: ReportFilterEntity) {
        prefs.edit().putString("report_filter", gsonConverter.toJson(filter)).commit()
    }

    override fun setReportFilterActiveState(active: Boolean) {
        prefs.edit().putBoolean("report_filter_active", active).commit()
    }

    override fun saveReviewFilter(filter: ReviewFilterEntity) {
        prefs.edit().putString("reviews_filter", gsonConverter.toJson(filter)).commit()
    }

    override fun setReviewFilterActiveState(active: Boolean) {
        prefs.edit().putBoolean("review_filter_active", active).commit()
    }

    override fun saveCashBoxFilter(filter: CashBoxFilterEntity) {
        prefs.edit().putString("cashbox_filter", gsonConverter.toJson(filter)).commit()
    }

    override fun setCashBoxFilterActiveState(active: Boolean) {
        prefs.edit().putBoolean("cashbox_filter_active", active).commit()
    }

    /**
     * The list is stored wrapped in a BranchesEntity object rather than as a bare JSON array, so
     * setBranches and this reader must use the same wrapper. An absent key gives a new empty list,
     * never null.
     */
    override fun getBranches(): ArrayList<Int> {
        val branchesFilterString = prefs.getString("branches_filter_string", "")!!
        Timber.d("Getting branch :$branchesFilterString:")
        if (branchesFilterString.isNotEmpty()) {
            gsonConverter.fromJson(branchesFilterString, BranchesEntity::class.java).let {
                return it.branches
            }
        } else return arrayListOf()
    }

    override fun getCashBoxes(): ArrayList<Int> {
        val cashboxesFilterString = prefs.getString("cashboxes_filter_string", "")!!
        if (cashboxesFilterString.isNotEmpty()) {
            gsonConverter.fromJson(cashboxesFilterString, CashBoxesEntity::class.java).let {
                return it.cashBoxes
            }
        } else return arrayListOf()
    }

    override fun getOrderTypes(): ArrayList<Int> {
        val orderTypesFilterString = prefs.getString("ordertypes_filter_string", "")!!
        if (orderTypesFilterString.isNotEmpty()) {
            gsonConverter.fromJson(orderTypesFilterString, OrderTypesEntity::class.java).let {
                return it.orderTypes
            }
        } else return arrayListOf()
    }

    /**
     * Wrapping in BranchesEntity matches the type getBranches parses. Saving an empty list still
     * stores a non-empty JSON object, so the reader parses it instead of taking the empty-string
     * branch.
     */
    override fun setBranches(branches: ArrayList<Int>) {
        prefs.edit().putString("branches_filter_string", gsonConverter.toJson(BranchesEntity(branches))).commit()
    }

    override fun setOrderTypes(orderTypes: ArrayList<Int>) {
        prefs.edit().putString("ordertypes_filter_string", gsonConverter.toJson(OrderTypesEntity(orderTypes))).commit()
    }

    override fun setCashBoxes(cashBoxes: ArrayList<Int>) {
        prefs.edit().putString("cashboxes_filter_string", gsonConverter.toJson(CashBoxesEntity(cashBoxes))).commit()
    }

    /**
     * No emptiness check is made here. Gson returns null for empty input, so an unsaved range
     * yields null.
     */
    override fun getUserDateRange(): DateInfo? {
        return gsonConverter.fromJson(prefs.getString("pref_payments_date_range","")?:"",
            DateInfo::class.java)
    }

    /**
     * Uses apply, unlike the other writers, so the disk write happens in the background while the
     * in-memory value updates immediately.
     */
    override fun setUserPaymentDateRange(dateRange: DateInfo) {
        prefs.edit().putString("pref_payments_date_range", gsonConverter.toJson(dateRange)).apply()
    }

    /**
     * All ten keys go in one editor and one commit, so they are removed together. Afterwards every
     * getter returns null, false or an empty list.
     */
    override fun clearData() {
        prefs.edit().remove("cashboxes_filter_string").remove("ordertypes_filter_string").remove("branches_filter_string")
            .remove("cashbox_filter").remove("cashbox_filter_active").remove("reviews_filter").remove("review_filter_active")
            .remove("report_filter").remove("report_filter_active")
            .remove("pref_payments_date_range")
            .commit()
    }
}
