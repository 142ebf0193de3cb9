/*
 * Holds a merchant's point totals, VIP level, today's content points against their cap, and level
 * rules as one serializable record, with point amounts carried as decimal strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * When decoded input omits a field that has a default, that default is used; fields without
 * defaults must be present, including the nullable ruleVersionId.
 */
@Serializable
data class MerchantGrowthSummary(
    val merchantId: String,
    val currentPoints: String,
    val vipLevel: Int,
    val totalEarnedPoints: String,
    val totalReversedPoints: String,
    val ruleVersionId: Long?,
    val todayContentPoints: String,
    val todayContentPointsCap: String,
    val currentLevelMinPoints: String = "0.0",
    val nextLevelMinPoints: String? = null,
    val levelRules: List<MerchantVipLevelBenefit> = emptyList(),
    val postBasePoints: String = "20.0",
    val replyBasePoints: String = "2.0",
    val listingBasePoints: String = "5.0"
)
