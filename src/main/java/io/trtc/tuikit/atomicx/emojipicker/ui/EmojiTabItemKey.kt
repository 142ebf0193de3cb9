/*
 * Keys each tab by passing its index and its possibly null group to key.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup

class EmojiTabItemKey(
    private val key: (Int, EmojiGroup?) -> Any,
    private val items: List<EmojiGroup?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
