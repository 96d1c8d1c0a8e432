/*
 * Maps integer codes to rank types through a table built once from every constant.
 */
package com.beldaren.remonlineowner.enums

enum class RankType(val value: Int) {
    FIVE_STARTS(0),
    BINARY(1),
    NPS(2);


    companion object {
        private val types: Map<Int, RankType>

        init {
            val map: MutableMap<Int, RankType> = java.util.LinkedHashMap()
            for (type in values()) {
                map[type.value] = type
            }
            types = map
        }

        fun findByValue(value: Int?): RankType {
            // Null or unknown codes, such as 5, fall back to FIVE_STARTS.
            return types[value] ?: FIVE_STARTS
        }
    }
}
