/*
 * Lists the phases a WeChat login can be in: idle, authorizing or exchanging.
 */
package com.syteno.xinchengchexuan.app

enum class WechatLoginState {
    IDLE,
    AUTHORIZING,
    EXCHANGING,
}
