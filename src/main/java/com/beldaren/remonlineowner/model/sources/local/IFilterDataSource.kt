/*
 * Declares the persistence contract for saved filters. Each filter is a nullable entity paired
 * with a Boolean active flag. There are also id lists for branches, cash boxes and order types, a
 * user date range, and a single reset.
 */
package com.beldaren.remonlineowner.model.sources.local

import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReportFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

interface IFilterDataSource {

	fun getReportFilter(): ReportFilterEntity?
	fun getReportFilterActiveState(): Boolean

	fun getReviewFilter(): ReviewFilterEntity?
	fun getReviewFilterActiveState(): Boolean

	fun getCashBoxFilter(): CashBoxFilterEntity?
	fun getCashBoxFilterActiveState(): Boolean

	/**
	 * The list getters return empty lists rather than null when nothing was stored, and each
	 * setter replaces the whole list.
	 */
	fun getBranches(): ArrayList<Int>
	fun getCashBoxes(): ArrayList<Int>
	fun getOrderTypes(): ArrayList<Int>

	fun setBranches(branches: ArrayList<Int>)
	fun setOrderTypes(orderTypes: ArrayList<Int>)
	fun setCashBoxes(cashBoxes: ArrayList<Int>)

	fun saveReportFilter(filter: ReportFilterEntity)
	fun setReportFilterActiveState(active: Boolean)

	fun saveReviewFilter(filter: ReviewFilterEntity)
	fun setReviewFilterActiveState(active: Boolean)

	fun saveCashBoxFilter(filter: CashBoxFilterEntity)
	fun setCashBoxFilterActiveState(active: Boolean)

	/**
	 * The getter name says "user" while the setter says "payment", but both act on one stored
	 * range.
	 */
	fun getUserDateRange(): DateInfo?
	fun setUserPaymentDateRange(dateRange: DateInfo)

	fun clearData()

}
