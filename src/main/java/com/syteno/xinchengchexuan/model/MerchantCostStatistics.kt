/*
 * Holds cost statistics for a date range: Long cost totals, on-sale and sold summaries,
 * composition entries and per-vehicle rows.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as keys when encoding or decoding.
 */
@Serializable
data class MerchantCostStatistics(
    val startDate: String,
    val endDate: String,
    val totalCostCent: Long,
    val acquisitionCostCent: Long,
    val subsequentCostCent: Long,
    val onSale: MerchantCostProfitSummary,
    val sold: MerchantCostProfitSummary,
    val composition: List<MerchantCostComposition>,
    val vehicles: List<MerchantCostVehicleSummary>,
)
