package io.trtc.tuikit.atomicx.messagelist

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

class MergedMessageItemContentType(
    private val items: List<MessageInfo>
) : (Int) -> Any? {
    /**
     * Every index gets the same null content type, but reading items still throws for an index
     * that is out of range.
     */
    override fun invoke(index: Int): Any? {
        items[index] // the item is read, but no content type is used
        return null
    }
}
