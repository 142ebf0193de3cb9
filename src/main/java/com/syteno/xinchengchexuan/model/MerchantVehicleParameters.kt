/*
 * Serializable holder for vehicle parameters: a presence flag, groups kept as untyped JSON, and
 * disclaimer text.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MerchantVehicleParameters(
    val hasParameters: Boolean,
    val groups: JsonObject,
    val disclaimer: String,
)
