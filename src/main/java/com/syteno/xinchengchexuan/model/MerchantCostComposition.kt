package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * 商家成本构成
 */
@Serializable
data class MerchantCostComposition(
    val expensePurpose: String,
    val amountCent: Long
)
