/*
 * Resolves a stored time-format code to its formatting pattern, matching case-insensitively and
 * defaulting to 24-hour.
 */
package com.beldaren.remonlineowner.enums

enum class TimeFormat(val value: String, val pattern: String) {
    TIME_12("12H", "hh:mm aa"),
    TIME_24("24H", "HH:mm");

    companion object {
        private val types: Map<String, TimeFormat>

        init {
            val map: MutableMap<String, TimeFormat> = java.util.LinkedHashMap()
            for (type in values()) {
                map[type.value] = type
            }
            types = map
        }

        fun findByValue(value: String?): TimeFormat {
            // Keys are uppercase, so "12h" matches TIME_12, while null finds nothing and gives
            // TIME_24.
            val type = types[value?.uppercase()]
            return type ?: TIME_24
        }
    }
}
