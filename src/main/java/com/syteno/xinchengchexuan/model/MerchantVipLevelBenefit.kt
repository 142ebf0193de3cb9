/*
 * Serializable benefit record for one VIP level; points, multiplier and daily cap are held as
 * strings, not numbers.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantVipLevelBenefit(
    val vipLevel: Int,
    val minPoints: String,
    val contentMultiplier: String,
    val dailyContentPointsCap: String,
)
