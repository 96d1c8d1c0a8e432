/*
 * Supplies the string that EnumByValueAdapter writes and looks up for each constant.
 */
package com.beldaren.remonlineowner.enums.adapter

interface HasValue {
    val value: String
}
