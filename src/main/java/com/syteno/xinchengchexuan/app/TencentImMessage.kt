/*
 * One chat message with a timestamp in seconds; by default it is text with no image URL.
 */
package com.syteno.xinchengchexuan.app

data class TencentImMessage(
    val id: String,
    val senderId: String,
    val text: String,
    val timestampSeconds: Long,
    val isSelf: Boolean,
    val type: TencentImMessageType = TencentImMessageType.TEXT,
    val imageUrl: String? = null
)
