/*
 * Serializable body holding comment content and an optional parentId, null unless given.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostCommentPayload(
    val content: String,
    val parentId: String? = null
)
