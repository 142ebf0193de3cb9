/*
 * Contract for requesting authorization, with the outcome sent to the given callback, plus a close
 * method.
 */
package com.syteno.xinchengchexuan.app

interface WechatLoginLauncher {
    fun requestAuthorization(callback: WechatAuthorizationCallback)

    fun close()
}
