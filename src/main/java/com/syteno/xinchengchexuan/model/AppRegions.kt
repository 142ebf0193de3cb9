/*
 * Serializable payload pairing a version string and server time with a list of regions.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppRegions(
    val version: String,
    val regions: List<Region>,
    val serverTime: String
)
