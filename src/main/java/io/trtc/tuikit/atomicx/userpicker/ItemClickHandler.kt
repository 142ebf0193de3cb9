/*
 * Handles a tap on one picker row by updating the shared selected-key list and the state's
 * selected items. Taps on locked rows are ignored. Single-select replaces the whole selection,
 * while multi-select toggles the key and passes the rebuilt selection to pushSelectionState.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class ItemClickHandler<T : Any>(
    private val isLocked: Boolean,
    private val isSingleSelect: Boolean,
    private val selectedKeys: SnapshotStateList<String>,
    private val item: UserPickerData<T>,
    private val state: UserPickerState<T>,
    private val coroutineScope: CoroutineScope,
    private val isSelected: Boolean,
    private val groupedList: List<PickerGroup<T>>,
    private val onSelectedChanged: ((List<UserPickerData<T>>) -> Unit),
    private val maxCount: Int?,
    private val onMaxCountExceed: ((List<UserPickerData<T>>) -> Unit),
    private val dataSource: List<UserPickerData<T>>,
) : () -> Unit {
    override fun invoke() {
        if (isLocked) {
            return
        }
        // Single-select skips the max-count check, and tapping the already selected row keeps it
        // selected.
        if (isSingleSelect) {
            selectedKeys.clear()
            selectedKeys.add(item.key)
            (state.selectedItems as MutableStateFlow<List<UserPickerData<T>>>).value = listOf(item)
            coroutineScope.launch {
                // Waits for the next frame before reporting the change to onSelectedChanged.
                withFrameNanos {}
                onSelectedChanged(listOf(item))
            }
            return
        }

        if (isSelected) {
            selectedKeys.remove(item.key)
            pushSelectionState(
                coroutineScope,
                selectedKeys,
                groupedList.flatMap { it.items },
                state,
                onSelectedChanged,
            )
            return
        }

        val currentCount = selectedKeys.size
        // Removal is handled above, so rows can still be deselected at the cap. With maxCount 3
        // and three keys held, a fourth tap only reports the current selection.
        if (maxCount != null && currentCount >= maxCount) {
            // Keys not found in dataSource are dropped from the reported list.
            val selectedItems = selectedKeys.mapNotNull { key -> dataSource.find { it.key == key } }
            onMaxCountExceed(selectedItems)
            return
        }

        selectedKeys.add(item.key)
        pushSelectionState(
            coroutineScope,
            selectedKeys,
            groupedList.flatMap { it.items },
            state,
            onSelectedChanged,
        )
    }
}
