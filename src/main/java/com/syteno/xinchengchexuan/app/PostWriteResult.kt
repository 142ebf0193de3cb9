/*
 * Serializable record of a written post's id, status and version number.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PostWriteResult(
    val postId: String,
    val status: String,
    val versionNo: Int
)
