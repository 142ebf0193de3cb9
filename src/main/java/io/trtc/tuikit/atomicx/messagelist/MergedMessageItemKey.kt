/*
 * Supplies list item keys by passing each index and its message to the given key function.
 */
package io.trtc.tuikit.atomicx.messagelist

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class MergedMessageItemKey(
    private val key: (Int, MessageInfo) -> Any,
    private val items: List<MessageInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
