/*
 * Holds the signed-in user's profile as one serializable value: identity, display fields, region
 * codes, account and review status, and activity counters.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * During decoding, missing keys take their defaults (counters 0, review status "none"); under
 * default settings, properties without defaults, even nullable ones like gender, must be present.
 */
@Serializable
data class CurrentUserProfile(
    val userId: String,
    val nickname: String,
    val avatarUrl: String? = null,
    val phoneMask: String? = null,
    val bio: String,
    val gender: String?,
    val provinceCode: String?,
    val cityCode: String?,
    val accountStatus: String,
    val version: Int,
    val createdAt: String,
    val publishedPostCount: Long = 0,
    val receivedLikeCount: Long = 0,
    val followerCount: Long = 0,
    val favoriteListingCount: Long = 0,
    val favoritePostCount: Long = 0,
    val followingCount: Long = 0,
    val profileReviewStatus: String = "none",
    val profileReviewReason: String? = null,
    val salespersonId: String? = null,
    val wechatNickname: String? = null,
)
