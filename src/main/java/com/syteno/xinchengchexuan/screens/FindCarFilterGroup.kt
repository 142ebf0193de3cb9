/*
 * Groups filter options, says whether several may be picked, and may carry a range spec.
 */
package com.syteno.xinchengchexuan.screens

data class FindCarFilterGroup(
    val code: String,
    val title: String,
    val options: List<FindCarFilterOption>,
    val multiple: Boolean,
    val rangeSpec: FindCarRangeSpec? = null
)
