/*
 * Holds a poster file together with its width and height.
 */
package com.syteno.xinchengchexuan

import java.io.File

internal data class SharePosterSource(
    val file: File,
    val width: Int,
    val height: Int,
)
