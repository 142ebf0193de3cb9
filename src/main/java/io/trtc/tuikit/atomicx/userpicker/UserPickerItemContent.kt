/*
 * Builds one row of a lazy user picker list. For the item at the given index it works out whether
 * its key is locked or already selected, builds a click handler from the selection settings, and
 * passes both to the row renderer.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class UserPickerItemContent<T : Any>(
    private val items: List<UserPickerData<T>>,
    private val lockedItems: List<String>?,
    private val selectedKeys: SnapshotStateList<String>,
    private val isSingleSelect: Boolean,
    private val state: UserPickerState<T>,
    private val coroutineScope: CoroutineScope,
    private val onSelectedChanged: ((List<UserPickerData<T>>) -> Unit)?,
    private val groupedList: List<Any>,
    private val maxCount: Int?,
    private val dataSource: List<UserPickerData<T>>,
    private val onMaxCountExceed: ((Int) -> Unit)?,
    private val showCheckbox: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null lockedItems list means no item is locked.
        val isLocked = lockedItems?.contains(item.key) == true
        // Reading the snapshot list here makes the row recompose when this key is added or
        // removed.
        val isSelected = item.key in selectedKeys

        // The handler is cached, and rebuilt only when one of these keys changes; isSelected
        // stands in for the selectedKeys list itself.
        val onItemClick = remember(
            isLocked, isSingleSelect, item, state, coroutineScope, onSelectedChanged,
            isSelected, groupedList, maxCount, dataSource, onMaxCountExceed
        ) {
            UserPickerItemClick(
                isLocked, isSingleSelect, selectedKeys, item, state, coroutineScope,
                isSelected, groupedList, onSelectedChanged, maxCount, onMaxCountExceed, dataSource
            )
        }

        UserPickerItemRow(item, isSelected, isLocked, showCheckbox, onItemClick)
    }
}
