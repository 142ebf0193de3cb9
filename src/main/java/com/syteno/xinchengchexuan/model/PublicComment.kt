package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Keys without defaults, including the nullable parentId, must appear when decoding; keys with
 * defaults may be omitted.
 */
@Serializable
data class PublicComment(
    val commentId: String,
    val authorId: String,
    val authorName: String,
    val content: String,
    val parentId: String?,
    val publishedAt: String,
    val authorAvatarUrl: String? = null,
    val likeCount: Long = 0,
    val isLiked: Boolean = false,
    val authorRole: String = "user",
    val authorVipLevel: Int? = null,
    val replyCount: Long = 0,
    val replyToAuthorName: String? = null
)
