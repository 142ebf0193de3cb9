/* Stand-in for Tencent push (TIMPush): the listener for notification clicks. */
package com.tencent.qcloud.tim.push

interface TIMPushListener {
    fun onNotificationClicked(ext: String?)
}
