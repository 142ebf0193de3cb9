/*
 * Serializable feedback creation response; every field lacks a default, so each is required when
 * decoding.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFeedbackResult(
    val feedbackId: String,
    val status: String,
    val createdAt: String
)
