/*
 * Serializable holder for a list of image URL strings.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class AppImageUploadData(
    val urls: List<String>,
)
