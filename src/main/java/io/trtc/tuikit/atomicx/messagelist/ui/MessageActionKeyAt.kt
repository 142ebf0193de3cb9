/*
 * Turns a per-action key function into an index-to-key lookup over the held action list.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageUIAction

private class MessageActionKeyAt(
    private val key: (MessageUIAction) -> Any,
    private val items: List<MessageUIAction>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
