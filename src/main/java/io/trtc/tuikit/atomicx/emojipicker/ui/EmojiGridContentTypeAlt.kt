package io.trtc.tuikit.atomicx.emojipicker.ui

import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

class EmojiGridContentTypeAlt(
    private val items: List<Emoji>
) : (Int) -> Any? {
    // Touches the item for the index; no content type is used.
    override fun invoke(index: Int): Any? {
        // An index outside items throws here.
        items[index]; return null
    }
}
