/*
 * Holds a post author's profile as a kotlinx-serializable record; nullable fields default to null
 * when absent.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicPostAuthor(
    val authorId: String,
    val name: String,
    val role: String,
    val avatarUrl: String? = null,
    val realName: String? = null,
    val vipLevel: Int? = null,
)
