/*
 * Adapts a per-action content-type function into an index lookup over the held action list; an
 * out-of-range index throws from the list access.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageUIAction

private class MessageActionContentTypeAt(
    private val contentType: (MessageUIAction) -> Any?,
    private val items: List<MessageUIAction>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
