/*
 * Composes one filter section for each lazy-list index, passing the current draft and its change
 * callback through to FindCarFilterSection. Change bits for the item scope and index are worked
 * out as in FindCarFilterGroupItem, and the body runs or skips through shouldExecute. When it
 * runs, the section is emitted inside a replace group that is closed before the trace ends.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.Function4

@OptIn(InternalComposeApi::class)
class FindCarFilterSectionItem(
    private val items: List<FindCarFilterGroup>,
    private val draft: FindCarFilterDraft,
    private val onDraftChange: Function1<FindCarFilterDraft, Unit>,
    private val groups: List<FindCarFilterGroup>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    0x799532c4,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // The group comes from items, but the divider rule uses groups.lastIndex: with four
            // groups, indices 0 to 2 get a divider and index 3 does not.
            val groupIndex = index
            val group = items[groupIndex]
            composer.startReplaceGroup(0x585991ce)
            // The section is composable content, run with the composer handed in by the lazy list.
            val section: @Composable () -> Unit = {
                FindCarFilterSection(
                    group = group,
                    draft = draft,
                    onDraftChange = onDraftChange,
                    showDivider = groupIndex != groups.lastIndex,
                )
            }
            // Passing 0 gives the section no change information, so its own parameters are
            // compared again.
            @Suppress("UNCHECKED_CAST")
            (section as (Composer, Int) -> Unit).invoke(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the section's earlier output.
            composer.skipToGroupEnd()
        }
    }
}
