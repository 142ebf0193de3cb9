/*
 * Holds in-progress filter choices: a set of selected keys plus price, registration year, age,
 * mileage and displacement ranges, all starting empty.
 */
package com.syteno.xinchengchexuan.screens

data class FindCarFilterDraft(
    val selectedKeys: Set<String> = emptySet(),
    val priceRange: FindCarRangeValues = FindCarRangeValues(),
    val registrationYearRange: FindCarRangeValues = FindCarRangeValues(),
    val ageRange: FindCarRangeValues = FindCarRangeValues(),
    val mileageRange: FindCarRangeValues = FindCarRangeValues(),
    val displacementRange: FindCarRangeValues = FindCarRangeValues()
)
