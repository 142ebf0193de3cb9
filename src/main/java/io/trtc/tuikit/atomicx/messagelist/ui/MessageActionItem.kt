/*
 * Renders one entry of a lazy action list. The action at the given index is looked up in the held
 * list and shown through MessageAction with its name, icon and danger flag.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageUIAction
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

private class MessageActionItem(
    private val items: List<MessageUIAction>,
    private val onActionClick: () -> Unit,
    private val message: MessageInfo
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val action = items[index]
        MessageAction(
            action.name,
            action.icon,
            action.dangerousAction
        ) {
            // onActionClick runs before the action, and the action then receives the held message.
            onActionClick()
            action.action(message)
        }
    }
}
