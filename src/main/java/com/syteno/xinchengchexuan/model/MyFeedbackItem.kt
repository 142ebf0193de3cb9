/*
 * Holds one feedback entry as a serializable record; its reply fields and image list are optional.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input, but all other fields must be
 * present.
 */
@Serializable
data class MyFeedbackItem(
    val feedbackId: String,
    val feedbackType: String,
    val problemDescription: String,
    val status: String,
    val createdAt: String,
    val replyContent: String? = null,
    val repliedAt: String? = null,
    val imageUrls: List<String> = emptyList()
)
