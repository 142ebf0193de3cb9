/*
 * WeChat authorization always fails through the callback before requestAuthorization returns, and
 * close does nothing.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableWechatLoginLauncher : WechatLoginLauncher {
    override fun requestAuthorization(callback: WechatAuthorizationCallback) {
        callback.onFailure("当前设备暂不支持微信登录")
    }

    override fun close() = Unit
}
