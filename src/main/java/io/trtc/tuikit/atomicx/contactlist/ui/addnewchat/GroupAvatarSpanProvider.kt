/*
 * Adapts a span callback that takes the avatar URL into the index-based form a lazy grid uses,
 * passing the grid's span scope through unchanged.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 按下标取出头像地址，再交给 span 回调计算所占列数
 */
internal class GroupAvatarSpanProvider(
    private val span: (LazyGridItemSpanScope, String) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        @Suppress("UNCHECKED_CAST")
        return span(scope, items[index] as String)
    }
}
