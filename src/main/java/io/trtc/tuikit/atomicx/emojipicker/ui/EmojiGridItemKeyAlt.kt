/*
 * Passes each index with its emoji to key, giving a per-index grid key.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

class EmojiGridItemKeyAlt(
    private val key: (Int, Emoji) -> Any,
    private val items: List<Emoji>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
