/*
 * Holds the authorization code that is passed to WechatAuthorizationCallback.onAuthorized.
 */
package com.syteno.xinchengchexuan.app

data class WechatAuthorizationResult(
    val authorizationCode: String,
)
