/*
 * Serializable vehicle attribute with color and multi-select flags, a sort position and its option
 * list.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVehicleAttribute(
    val attributeId: String,
    val title: String,
    val isColor: Boolean,
    val isMultiSelect: Boolean,
    val sortOrder: Int,
    val options: List<AppVehicleAttributeOption>
)
