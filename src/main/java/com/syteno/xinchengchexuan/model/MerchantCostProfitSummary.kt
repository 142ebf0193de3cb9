package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * 商家成本利润总览
 */
@Serializable
data class MerchantCostProfitSummary(
    val listingCount: Long,
    val costCent: Long,     // 成本金额 Long 型
    val incomeCent: Long,   // 收款总额 Long 型
    val profitCent: Long    // 利润 Long 型
)
