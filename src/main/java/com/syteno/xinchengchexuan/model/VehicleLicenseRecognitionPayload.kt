/*
 * Serializable payload pairing a Base64 image string with a side, which defaults to "face".
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleLicenseRecognitionPayload(
    val imageBase64: String,
    val side: String = "face",
)
