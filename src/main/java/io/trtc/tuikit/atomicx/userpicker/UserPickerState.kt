/*
 * Holds the picker's current selection as a flow, empty unless another is supplied.
 */
package io.trtc.tuikit.atomicx.userpicker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class UserPickerState<T>(
    val selectedItems: StateFlow<List<UserPickerData<T>>> = MutableStateFlow(emptyList()),
)
