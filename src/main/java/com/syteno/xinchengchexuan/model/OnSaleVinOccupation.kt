/*
 * Serializable occupied flag, with listing id and title left null when omitted.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class OnSaleVinOccupation(
    val occupied: Boolean,
    val listingId: String? = null,
    val title: String? = null
)
