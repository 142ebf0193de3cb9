/*
 * Serializable set of four share targets; without SerialName, each constant's name is its
 * serialized value.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
enum class ShareChannel {
    WECHAT_CONTACTS,
    WECHAT_MOMENTS,
    DOUYIN_MESSAGES,
    XIAOHONGSHU,
}
