/*
 * Binds one message to a user-id lambda, so each call posts a map to EventBus with source
 * MessageList, event onUserLongPress, the given userID and that message.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import io.trtc.tuikit.atomicx.basecomponent.utils.EventBus
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * Pre-bound user long-press handler for one message item.
 */
private class UserLongPressHandler(
    private val message: MessageInfo,
) : (String) -> Unit {
    override fun invoke(userID: String) {
        EventBus.post(
            mapOf(
                "source" to "MessageList",
                "event" to "onUserLongPress",
                "userID" to userID,
                "message" to message,
            ),
        )
    }
}
