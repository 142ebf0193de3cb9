/*
 * A kotlinx.serialization data class that carries one post's identity, text, review status,
 * counters, image URLs and the wanted-vehicle and personal-vehicle fields.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Fields without defaults (postId, postType, title, content, status, versionNo, updatedAt) must be
 * present when decoding, or decoding fails. Fields with defaults are optional, and a missing key
 * takes its default, such as 0, empty, null or false.
 */
@Serializable
data class MyPostSummary(
    val postId: String,
    val postType: String,
    val title: String,
    val content: String,
    val status: String,
    val versionNo: Int,
    val viewCount: Long = 0,
    val commentCount: Long = 0,
    val likeCount: Long = 0,
    val favoriteCount: Long = 0,
    val imageUrls: List<String> = emptyList(),
    val publishedAt: String? = null,
    val updatedAt: String,
    val reviewReason: String? = null,
    val wantedVehicleModel: String = "",
    val wantedMileageLimit: String = "",
    val budgetMinWan: String = "",
    val budgetMaxWan: String = "",
    val wantedYearStart: String = "",
    val wantedYearEnd: String = "",
    val wantedEnergyType: String = "",
    val region: String = "",
    val personalVehicleModel: String = "",
    val personalRegistrationYear: String = "",
    val personalMileage: String = "",
    val personalExpectedPrice: String = "",
    val privacyAccepted: Boolean = false
)
