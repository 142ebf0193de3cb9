/*
 * Combines the license and vehicle results into one kotlinx-serializable value.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleRecognitionResult(
    val license: VehicleLicenseRecognition,
    val vehicle: VehicleVinData
)
