/*
 * Resolves a day name to the weekday a week starts on, defaulting to Monday for unrecognized
 * names.
 */
package com.beldaren.remonlineowner.enums

enum class WeekStart(val value: String) {
    MONDAY("Monday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday"),
    SUNDAY("Sunday");

    companion object {
        private val types: Map<String, WeekStart>

        init {
            val map: MutableMap<String, WeekStart> = java.util.LinkedHashMap()
            for (type in values()) {
                // Keys are stored lowercased so lookup ignores case: "SUNDAY" and "sunday" both
                // find SUNDAY.
                map[type.value.lowercase()] = type
            }
            types = map
        }

        fun findByValue(value: String): WeekStart {
            val type = types[value.lowercase()]
            return type ?: MONDAY
        }
    }
}
