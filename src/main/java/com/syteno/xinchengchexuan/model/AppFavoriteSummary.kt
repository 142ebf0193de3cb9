/*
 * Holds one favorited item as a flat serializable record. Four required strings identify it and
 * give its title and creation time, while the nullable post fields and the listing-prefixed fields
 * carry whatever details are supplied.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails when objectType, objectId, title or createdAt is missing. Every other property
 * falls back to its default of null, an empty list or false.
 */
@Serializable
data class AppFavoriteSummary(
    val objectType: String,
    val objectId: String,
    val title: String,
    val createdAt: String,
    val postType: String? = null,
    val excerpt: String? = null,
    val authorName: String? = null,
    val authorRole: String? = null,
    val authorAvatarUrl: String? = null,
    val authorVipLevel: Int? = null,
    val viewCount: Long? = null,
    val commentCount: Long? = null,
    val likeCount: Long? = null,
    val favoriteCount: Long? = null,
    val publishedAt: String? = null,
    val imageUrls: List<String> = emptyList(),
    val listingPriceCent: Long? = null,
    val listingFirstRegistrationMonth: String? = null,
    val listingMileageKm: Int? = null,
    val listingProvinceCode: String? = null,
    val listingCityCode: String? = null,
    val listingImageUrls: List<String> = emptyList(),
    val listingConditionTagNames: List<String> = emptyList(),
    val listingInspected: Boolean = false,
    val listingHasAttachments: Boolean = false,
    val listingPublishedAt: String? = null,
    val listingPriceDroppedAt: String? = null,
    val listingFeatured: Boolean = false,
)
