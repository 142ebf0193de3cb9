/*
 * Serializable fields for updating the current user's profile; an omitted avatarUrl defaults to
 * null.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCurrentUserProfilePayload(
    val nickname: String,
    val bio: String,
    val gender: String?,
    val provinceCode: String?,
    val cityCode: String?,
    val avatarUrl: String? = null,
    val version: Int
)
