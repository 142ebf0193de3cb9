/*
 * Describes a merchant's public summary as a data class that kotlinx serialization can encode and
 * decode.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * When decoding, merchantId and name must be present, while any other missing field takes its
 * default value.
 */
@Serializable
data class PublicMerchantSummary(
    val merchantId: String,
    val name: String,
    val userId: String? = null,
    val avatarUrl: String? = null,
    val provinceCode: String? = null,
    val cityCode: String? = null,
    val operatingYears: Int = 0,
    val onSaleCount: Int = 0,
    val vipLevel: Int = 1
)
