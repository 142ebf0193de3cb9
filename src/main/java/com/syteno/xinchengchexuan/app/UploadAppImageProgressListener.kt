/*
 * Converts Ktor upload byte counts into a whole percentage clamped to 0..100 and forwards it to
 * the supplied callback.
 */
package com.syteno.xinchengchexuan.app

import io.ktor.client.content.ProgressListener

internal class UploadAppImageProgressListener(
    private val onProgress: (Int) -> Unit,
) : ProgressListener {
    /**
     * Integer division truncates, so 1000 of 3000 bytes reports 33.
     */
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // Unknown or non-positive length reports 0 percent.
        val progress = contentLength
            ?.takeIf { it > 0L }
            ?.let { total -> ((bytesSentTotal * 100L) / total).toInt().coerceIn(0, 100) }
            ?: 0
        onProgress(progress)
    }
}
