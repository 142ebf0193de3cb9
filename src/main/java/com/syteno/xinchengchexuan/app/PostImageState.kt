/*
 * Tracks a post image's local preview, upload progress and uploaded URL.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PostImageState(
    val localPreviewUrl: String,
    val uploadedUrl: String? = null,
    val uploadProgress: Int? = 0,
)
