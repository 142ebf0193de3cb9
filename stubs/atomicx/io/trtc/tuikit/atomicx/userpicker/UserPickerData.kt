/*
 * Stands in for the TUIKit atomicx user picker's data types, row and selection push (not in the
 * vendored slice): the vendored item content and click handler build the picker from these.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

data class UserPickerData<T>(val key: String, val label: String, val avatarUrl: String? = null, val extraData: T)

data class PickerGroup<T>(val letter: String, val items: List<UserPickerData<T>>)

/** Publishes the selection, in list order, then tells the caller after the next frame. */
internal fun <T> pushSelectionState(
    coroutineScope: CoroutineScope,
    selectedKeys: SnapshotStateList<String>,
    allItems: List<UserPickerData<T>>,
    state: UserPickerState<T>,
    onSelectedChanged: (List<UserPickerData<T>>) -> Unit,
) {
    val selected = allItems.filter { it.key in selectedKeys }
    (state.selectedItems as MutableStateFlow<List<UserPickerData<T>>>).value = selected
    coroutineScope.launch {
        withFrameNanos {}
        onSelectedChanged(selected)
    }
}

/** The item content's form of the click handler: optional callbacks, the count cap told as a number. */
internal fun <T : Any> UserPickerItemClick(
    isLocked: Boolean, isSingleSelect: Boolean, selectedKeys: SnapshotStateList<String>, item: UserPickerData<T>,
    state: UserPickerState<T>, coroutineScope: CoroutineScope, isSelected: Boolean, groupedList: List<Any>,
    onSelectedChanged: ((List<UserPickerData<T>>) -> Unit)?, maxCount: Int?, onMaxCountExceed: ((Int) -> Unit)?,
    dataSource: List<UserPickerData<T>>,
): () -> Unit = ItemClickHandler(
    isLocked, isSingleSelect, selectedKeys, item, state, coroutineScope, isSelected,
    groupedList.filterIsInstance<PickerGroup<T>>(), onSelectedChanged ?: {}, maxCount,
    { onMaxCountExceed?.invoke(maxCount ?: it.size) }, dataSource,
)

@Composable
internal fun <T> UserPickerItemRow(item: UserPickerData<T>, isSelected: Boolean, isLocked: Boolean, showCheckbox: Boolean, onClick: () -> Unit) =
    ContactRow(ContactInfo(item.key, item.label, item.avatarUrl), onClick) {
        if (showCheckbox) Checkbox(isSelected || isLocked, { onClick() }, enabled = !isLocked)
    }
