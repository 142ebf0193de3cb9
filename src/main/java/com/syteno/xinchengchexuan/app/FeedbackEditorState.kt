/*
 * Serializable snapshot of the feedback form: the chosen type label, the entered text, attached
 * images and the submitting flag.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackEditorState(
    val type: String = "功能异常",
    val content: String = "",
    val images: List<FeedbackImageState> = emptyList(),
    val isSubmitting: Boolean = false,
)
