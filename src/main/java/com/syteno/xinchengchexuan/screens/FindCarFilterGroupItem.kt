/*
 * Composes one row of the filter-group sidebar for a lazy list's indexed items, called with the
 * item scope, index, composer and change bits. It first works out which arguments changed, then
 * either runs the row or skips it. When it runs, the row is emitted inside a replace group. The
 * row is highlighted when its index matches activeGroupIndex. On click it runs an action built by
 * findCarFilterSelectAction from the shared coroutine scope, content list state and navigation
 * target state.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.design.xccxCyanStrong
import com.syteno.xinchengchexuan.design.xccxNavy

import kotlin.Function4
import kotlinx.coroutines.CoroutineScope

@OptIn(InternalComposeApi::class)
class FindCarFilterGroupItem(
    private val items: List<FindCarFilterGroup>,
    private val activeGroupIndex: Int,
    private val coroutineScope: CoroutineScope,
    private val contentListState: LazyListState,
    private val navigationTargetIndex: MutableState<Int?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Bit pairs record what the caller already knows: 0x6 covers itemScope and 0x30 covers
        // index. When the caller gave no information, the composer compares each against the last
        // composition and sets the higher bit (0x4, 0x20) if it changed or the lower bit (0x2,
        // 0x10) if it is the same.
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless the masked bits equal 0x92, meaning both arguments are unchanged,
        // the 0x80 bit from changed is set and bit 0x1 is clear. With changed 0 and nothing
        // different, dirty is 0x12, which masks to 0x12, so the row is still composed.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            // Trace events are recorded only while tracing is on; the matching end comes after the
            // replace group closes.
            if (isTraceInProgress()) {
                traceEventStart(
                    0x799532c4,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val groupIndex = index
            // Indexing the list throws if index is outside items.
            val group = items[groupIndex]
            // This replace group wraps everything the row emits and must be closed by
            // endReplaceGroup below, before the trace end.
            composer.startReplaceGroup(0x2d34252a)
            // Only the row whose index equals activeGroupIndex is highlighted; an activeGroupIndex
            // outside the list highlights none.
            val selected = groupIndex == activeGroupIndex
            // The row is composable content, run with the composer handed in by the lazy list.
            val row: @Composable () -> Unit = {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(45.dp)
                            .background(if (selected) Color.White else Color.Transparent)
                            .clickable(
                                onClick =
                                    remember(
                                        groupIndex,
                                        coroutineScope,
                                        contentListState,
                                    ) {
                                        // The action is built once for each combination of group
                                        // index, coroutine scope and list state. Recompositions
                                        // with the same keys reuse the stored action, which also
                                        // captures navigationTargetIndex.
                                        findCarFilterSelectAction(
                                            groupIndex = groupIndex,
                                            coroutineScope = coroutineScope,
                                            navigationTargetIndex = navigationTargetIndex,
                                            contentListState = contentListState,
                                        )
                                    },
                            ),
                ) {
                    // The 3dp by 18dp marker sits on the start edge with rounded end
                    // corners, drawn only for the selected row.
                    if (selected) {
                        Box(
                            modifier =
                                Modifier
                                    .align(
                                        Alignment.CenterStart,
                                    ).width(3.dp)
                                    .height(18.dp)
                                    .clip(
                                        RoundedCornerShape(
                                            topEnd = 2.dp,
                                            bottomEnd = 2.dp,
                                        ),
                                    ).background(xccxCyanStrong),
                        )
                    }
                    // A start padding of 12dp keeps the title clear of the 3dp marker.
                    // Selected rows are navy and bold; others are grey and normal, at 10sp.
                    Text(
                        text = group.title,
                        modifier =
                            Modifier
                                .align(
                                    Alignment.CenterStart,
                                ).padding(
                                    start = 12.dp,
                                    end = 8.dp,
                                ),
                        color = if (selected) xccxNavy else Color(0xff66717b),
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = 14.sp,
                    )
                }
            }
            // The cast runs the content with the lazy list's composer; passing 0 gives it no
            // change information.
            @Suppress("UNCHECKED_CAST")
            (row as (Composer, Int) -> Unit).invoke(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, the composer keeps this row's earlier output instead of running the
            // content.
            composer.skipToGroupEnd()
        }
    }
}
