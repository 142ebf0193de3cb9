/*
 * Holds one vehicle's VIN, names and parameters as one serializable value.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleVinData(
    val resultId: String,
    val vin: String,
    val brandName: String,
    val seriesName: String,
    val modelName: String,
    val vehicleModel: String? = null,
    val modelYear: Int? = null,
    val publicParametersJson: String,
    val reused: Boolean
)
