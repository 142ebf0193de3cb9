/*
 * Holds the profile editor's field values, avatar upload progress, version and review status.
 */
package com.syteno.xinchengchexuan.app

/**
 * Every property has a default, so ProfileEditorState() with no arguments gives the starting form.
 */
data class ProfileEditorState(
    val avatarUrl: String? = null,
    val avatarPreviewUrl: String? = null,
    val pendingAvatarUrl: String? = null,
    val avatarUploadProgress: Int? = null,
    val nickname: String = "",
    val gender: String = "未设置",
    val region: String = "",
    val provinceCode: String? = null,
    val cityCode: String? = null,
    val bio: String = "",
    val version: Int = 0,
    val reviewStatus: String = "none"
)
