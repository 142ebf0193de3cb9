/*
 * Sets the index-bar letter to the group whose header or item rows span the given flat list index,
 * or to null when no group does.
 */
package io.trtc.tuikit.atomicx.userpicker

import androidx.compose.runtime.MutableState

internal fun <T> updateCurrentIndexBarLetter(
    index: Int,
    groupedList: List<PickerGroup<T>>,
    currentIndexBarLetter: MutableState<String?>,
) {
    var currentIdx = 0
    var targetLetter: String? = null

    // Each group takes one header row followed by its item rows.
    for (group in groupedList) {
        val groupHeaderIndex = currentIdx
        val groupItemStart = currentIdx + 1
        val groupItemEnd = groupItemStart + group.items.size - 1

        // With group A of 2 items and group B of 3, A spans rows 0–2 and B spans rows 3–6, so
        // index 5 gives B.
        if (index in groupHeaderIndex..groupItemEnd) {
            targetLetter = group.letter
            break
        }

        currentIdx += 1 + group.items.size
    }

    currentIndexBarLetter.value = targetLetter
}
