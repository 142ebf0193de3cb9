/*
 * Adapts a span function that also needs the emoji into the scope-and-index form a lazy grid span
 * expects.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji

class EmojiGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Emoji) -> GridItemSpan,
    private val items: List<Emoji>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here.
        return span(scope, index, items[index])
    }
}
