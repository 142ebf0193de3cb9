/*
 * Serializable public profile of one user, bundling identity, location codes, bio, counters,
 * follow state and a cursor page of posts.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Because avatarUrl has a default, input that omits it still decodes, with a null avatar.
 */
@Serializable
data class PublicUserProfile(
    val userId: String,
    val nickname: String,
    val placeholderType: String,
    val provinceCode: String?,
    val cityCode: String?,
    val bio: String,
    val publishedPostCount: Long,
    val receivedLikeCount: Long,
    val followerCount: Long,
    val isFollowing: Boolean,
    val posts: CursorPage<PublicPost>,
    val avatarUrl: String? = null,
)
