/*
 * Holds one feedback image's local preview, optional uploaded URL and upload progress,
 * serializable.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackImageState(
    val localPreviewUrl: String,
    val uploadedUrl: String? = null,
    val uploadProgress: Int? = 0,
)
