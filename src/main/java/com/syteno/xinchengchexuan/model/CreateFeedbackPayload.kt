/*
 * Serializable feedback submission body; imageUrls defaults to an empty list when not given.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFeedbackPayload(
    val feedbackType: String,
    val problemDescription: String,
    val imageUrls: List<String> = emptyList()
)
