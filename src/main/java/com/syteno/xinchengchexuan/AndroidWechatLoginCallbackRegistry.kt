/*
 * Holds at most one launcher so SDK responses can be routed to it. detach clears the slot only if
 * that same instance is still attached.
 */
package com.syteno.xinchengchexuan

import com.tencent.mm.opensdk.modelbase.BaseResp

object AndroidWechatLoginCallbackRegistry {
    private var launcher: AndroidWechatLoginLauncher? = null

    fun attach(loginLauncher: AndroidWechatLoginLauncher) {
        launcher = loginLauncher
    }

    fun detach(loginLauncher: AndroidWechatLoginLauncher) {
        if (launcher === loginLauncher) launcher = null
    }

    fun dispatch(response: BaseResp) {
        launcher?.handleResponse(response)
    }
}
