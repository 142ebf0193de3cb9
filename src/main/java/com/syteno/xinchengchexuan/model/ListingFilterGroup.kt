/*
 * Serializable record that bundles a list of ListingFilterOption values with two identifying
 * strings and a Boolean flag.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingFilterGroup(
    val code: String,
    val title: String,
    val options: List<ListingFilterOption>,
    val multiple: Boolean,
)
