/*
 * Serializable body carrying a single VIN for a vehicle lookup request.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleVinLookupPayload(
    val vin: String
)
