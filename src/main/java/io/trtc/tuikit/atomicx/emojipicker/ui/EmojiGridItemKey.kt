/*
 * Adapts a key function over index and emoji into a lookup by index alone.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

class EmojiGridItemKey(
    private val key: (Int, Emoji) -> Any,
    private val items: List<Emoji>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
