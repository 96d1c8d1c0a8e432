/*
 * Describes the JSON body of a reports response, which Gson maps into nested read-only data
 * classes by matching each @SerializedName key. The top-level class holds one object each for
 * cashflow, operations and profit, plus flat lists of closed orders, new orders and sold goods.
 * Cashflow, Operations and Profit each declare their own nested ByBranch type, so those names only
 * resolve through the enclosing class.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection rather than through this constructor, so a key absent from the
 * JSON leaves its field null or zero despite the non-null Kotlin types.
 */
data class ReportsResponse(
    @SerializedName("cashflow") val cashflow: Cashflow,
    @SerializedName("closedOrders") val closedOrders: List<ClosedOrder>,
    @SerializedName("currency") val currency: String,
    @SerializedName("newOrders") val newOrders: List<NewOrder>,
    @SerializedName("operations") val operations: Operations,
    @SerializedName("profit") val profit: Profit,
    @SerializedName("soldGoods") val soldGoods: List<SoldGood>
) {
    /**
     * Each entry carries a branchId, so closed orders can be grouped or filtered by branch.
     */
    data class ClosedOrder(
        @SerializedName("branchId") val branchId: Int,
        @SerializedName("count") val count: Double,
        @SerializedName("name") val name: String,
        @SerializedName("sum") val sum: Double
    )

    /**
     * Income, outcome and refund totals come as separate fields rather than a single net amount,
     * and the byBranch and byCashbox lists break the figures down by name.
     */
    data class Cashflow(
        @SerializedName("byBranch") val byBranch: List<ByBranch>,
        @SerializedName("byCashbox") val byCashbox: List<ByCashbox>,
        @SerializedName("incomeGoodsSum") val incomeGoodsSum: Double,
        @SerializedName("incomeOrdersSum") val incomeOrdersSum: Double,
        @SerializedName("incomeSum") val incomeSum: Double,
        @SerializedName("outcomeGoodsSum") val outcomeGoodsSum: Double,
        @SerializedName("outcomeOrdersSum") val outcomeOrdersSum: Double,
        @SerializedName("outcomeSum") val outcomeSum: Double,
        @SerializedName("refundsSum") val refundsSum: Double
    ) {
        data class ByBranch(
            @SerializedName("incomeSum") val incomeSum: Double,
            @SerializedName("name") val name: String,
            @SerializedName("outcomeSum") val outcomeSum: Double
        )

        /**
         * Same fields as the branch breakdown, keyed by cashbox name instead.
         */
        data class ByCashbox(
            @SerializedName("incomeSum") val incomeSum: Double,
            @SerializedName("name") val name: String,
            @SerializedName("outcomeSum") val outcomeSum: Double
        )
    }

    data class NewOrder(
        @SerializedName("count") val count: Double,
        @SerializedName("name") val name: String,
        @SerializedName("sum") val sum: Double
    )

    /**
     * Breaks operations down both by branch and by employee; employee rows are keyed by
     * engineerUserId.
     */
    data class Operations(
        @SerializedName("byBranch") val byBranch: List<ByBranch>,
        @SerializedName("byEmployee") val byEmployee: List<ByEmployee>
    ) {
        data class ByBranch(
            @SerializedName("branchId") val branchId: Int,
            @SerializedName("count") val count: Double,
            @SerializedName("name") val name: String,
            @SerializedName("sum") val sum: Double
        )

        data class ByEmployee(
            @SerializedName("count") val count: Double,
            @SerializedName("engineerUserId") val engineerUserId: Int,
            @SerializedName("name") val name: String,
            @SerializedName("sum") val sum: Double
        )
    }

    /**
     * Profit is reported as separate goods and orders totals, with a per-branch list that has only
     * a name and a sum.
     */
    data class Profit(
        @SerializedName("byBranch") val byBranch: List<ByBranch>,
        @SerializedName("goodsSum") val goodsSum: Double,
        @SerializedName("ordersSum") val ordersSum: Double
    ) {
        data class ByBranch(
            @SerializedName("name") val name: String,
            @SerializedName("sum") val sum: Double
        )
    }

    /**
     * Count is a Double, like every count in this response, so fractional quantities deserialize
     * without loss.
     */
    data class SoldGood(
        @SerializedName("branchId") val branchId: Int,
        @SerializedName("count") val count: Double,
        @SerializedName("name") val name: String,
        @SerializedName("sum") val sum: Double
    )
}
