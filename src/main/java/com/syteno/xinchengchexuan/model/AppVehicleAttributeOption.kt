/*
 * Serializable attribute option holding an id, a value and a sort position.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVehicleAttributeOption(
    val optionId: String,
    val value: String,
    val sortOrder: Int
)
