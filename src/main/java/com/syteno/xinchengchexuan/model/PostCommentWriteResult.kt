/*
 * Holds a comment identifier and a status string, both plain text, serializable with
 * kotlinx.serialization.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentWriteResult(
    val commentId: String,
    val status: String
)
