/*
 * Holds a range's minimum and maximum as text, both empty by default.
 */
package com.syteno.xinchengchexuan.screens

data class FindCarRangeValues(
    val minimum: String = "",
    val maximum: String = ""
) {
    /**
     * True if either bound has text, so minimum "5" with an empty maximum gives true.
     */
    val isNotEmpty: Boolean
        get() = minimum.isNotEmpty() || maximum.isNotEmpty()
}
