/*
 * Defines a serializable record holding one public post's text, author, counters, contact flag,
 * publish time and image links.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * When decoding, every property but imageUrls must be present; a missing imageUrls key yields an
 * empty list.
 */
@Serializable
data class PublicPost(
    val postId: String,
    val postType: String,
    val title: String,
    val content: String,
    val author: PublicPostAuthor,
    val viewCount: Long,
    val likeCount: Long,
    val commentCount: Long,
    val favoriteCount: Long,
    val contactEnabled: Boolean,
    val publishedAt: String,
    val imageUrls: List<String> = emptyList()
)
