/*
 * Serializable record of public vehicle parameters, keeping groups as raw, untyped JSON.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PublicVehicleParameters(
    val hasParameters: Boolean,
    val groups: JsonObject,
    val disclaimer: String,
)
