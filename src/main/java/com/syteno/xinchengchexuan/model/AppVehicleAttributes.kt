/*
 * Serializable holder pairing a list of vehicle attributes with version and server-time strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVehicleAttributes(
    val version: String,
    val items: List<AppVehicleAttribute>,
    val serverTime: String,
)
