/*
 * Describes a range input: its placeholders, unit, maximum input length and whole-number flag.
 */
package com.syteno.xinchengchexuan.screens

data class FindCarRangeSpec(
    val minimumPlaceholder: String,
    val maximumPlaceholder: String,
    val unit: String,
    val maximumLength: Int,
    val wholeNumber: Boolean
)
