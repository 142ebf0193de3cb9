/*
 * Carries raw image bytes together with their content type for upload.
 */
package com.syteno.xinchengchexuan.app

data class AppImageUploadPayload(
    val bytes: ByteArray,
    val contentType: String
)
