/*
 * Serializable pairing of a group name with a list of string values.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingAttributeFilter(
    val groupName: String,
    val values: List<String>
)
