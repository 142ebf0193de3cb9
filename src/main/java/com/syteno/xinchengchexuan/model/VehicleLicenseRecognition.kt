/*
 * Serializable recognition result with a required VIN and an optional register date, null by
 * default.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleLicenseRecognition(
    val vin: String,
    val registerDate: String? = null,
)
