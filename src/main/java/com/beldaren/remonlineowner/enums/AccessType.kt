/*
 * Access levels decoded from an integer code, each carrying optional string resource ids for a
 * title and description.
 */
package com.beldaren.remonlineowner.enums

import com.beldaren.remonlineowner.R

enum class AccessType(private val value: Int, val title: Int?, val description: Int?) {
    NO_LICENSE(0, R.string.paywall_body_title, R.string.paywall_body_description),
    NO_ACCESS_APP(1, R.string.no_access_body_description, null),
    ACCESS(1, null, null);

    fun getValue(): Int {
        return value
    }

    companion object {
        private val types = values().associateBy(AccessType::getValue)

        /**
         * Unknown codes fall back to ACCESS, so 7 gives ACCESS.
         */
        fun findByValue(value: Int) = types[value] ?: ACCESS
    }
}
