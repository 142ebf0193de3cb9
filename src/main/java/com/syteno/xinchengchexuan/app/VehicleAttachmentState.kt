/*
 * Serializable attachment state; uploadedUrl starts null and uploadProgress starts at 0.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class VehicleAttachmentState(
    val localPreviewUrl: String,
    val uploadedUrl: String? = null,
    val uploadProgress: Int? = 0
)
