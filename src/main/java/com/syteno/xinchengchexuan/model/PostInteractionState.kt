/*
 * Groups three kotlinx-serializable boolean flags: liked, favorite, and following the author.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class PostInteractionState(
    val isLiked: Boolean,
    val isFavorite: Boolean,
    val isFollowingAuthor: Boolean
)
