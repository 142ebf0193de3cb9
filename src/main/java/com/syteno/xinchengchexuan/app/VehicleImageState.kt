/*
 * Serializable state of a vehicle image: its local preview URL, an uploaded URL that defaults to
 * null, and progress defaulting to 0.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class VehicleImageState(
    val localPreviewUrl: String,
    val uploadedUrl: String? = null,
    val uploadProgress: Int? = 0,
)
