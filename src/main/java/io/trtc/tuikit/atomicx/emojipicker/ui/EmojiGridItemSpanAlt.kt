/*
 * Wraps span so a lazy grid can ask for a cell's span by scope and index; the emoji at that index
 * is fetched and passed along.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

class EmojiGridItemSpanAlt(
    private val span: (LazyGridItemSpanScope, Int, Emoji) -> GridItemSpan,
    private val items: List<Emoji>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
