/*
 * Callback contract that receives either an authorization result or a failure message.
 */
package com.syteno.xinchengchexuan.app

interface WechatAuthorizationCallback {
    fun onAuthorized(result: WechatAuthorizationResult)

    fun onFailure(message: String)
}
