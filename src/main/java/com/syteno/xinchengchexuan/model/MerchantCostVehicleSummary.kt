/*
 * Serializable per-listing summary of display fields plus cost, income and profit, each held as
 * whole cents in a Long.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantCostVehicleSummary(
    val listingId: String,
    val title: String,
    val coverImageUrl: String? = null,
    val status: String,
    val costCent: Long,
    val incomeCent: Long,
    val profitCent: Long
)
