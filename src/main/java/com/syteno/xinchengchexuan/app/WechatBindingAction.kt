/*
 * Lists the two WeChat binding actions, which are rebinding and unbinding.
 */
package com.syteno.xinchengchexuan.app

enum class WechatBindingAction {
    REBIND,
    UNBIND,
}
