/*
 * Serializable record of one vehicle attribute group: its name, type, colour flag and listed
 * values.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleAttributeSelection(
    val groupName: String,
    val type: String,
    val isColor: Boolean,
    val values: List<String>
)
