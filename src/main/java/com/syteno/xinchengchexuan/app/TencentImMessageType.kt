/*
 * Kinds a chat message can be; TencentImMessage defaults to TEXT.
 */
package com.syteno.xinchengchexuan.app

enum class TencentImMessageType {
    TEXT,
    IMAGE
}
