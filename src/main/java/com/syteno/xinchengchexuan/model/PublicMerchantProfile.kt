/*
 * Holds one merchant's public profile: identity, location codes, activity counters, whether the
 * viewer follows them, and a cursor page of their listing summaries.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Only avatarUrl and vipLevel have defaults, so decoding input that lacks them yields null and 1,
 * while every other property must be present.
 */
@Serializable
data class PublicMerchantProfile(
    val merchantId: String,
    val name: String,
    val avatarUrl: String? = null,
    val placeholderType: String,
    val provinceCode: String,
    val cityCode: String,
    val intro: String,
    val vipLevel: Int = 1,
    val operatingYears: Int,
    val onSaleCount: Int,
    val publishedPostCount: Long,
    val receivedLikeCount: Long,
    val followerCount: Long,
    val isFollowing: Boolean,
    val listings: CursorPage<PublicListingSummary>
)
