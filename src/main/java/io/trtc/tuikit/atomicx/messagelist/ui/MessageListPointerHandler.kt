package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Pointer input handler reacting to user touches.
 * When a pointer is pressed or moves outside a programmatic scroll, enable loadMore.
 */
private class MessageListPointerHandler(
    private val isProgrammaticScroll: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until the pointer input scope is cancelled.
            while (true) {
                val event = awaitPointerEvent()
                // Any press or movement counts as user input. Loading is re-enabled only while no
                // programmatic scroll is running.
                if (event.changes.any { it.pressed || it.positionChanged() }) {
                    if (!isProgrammaticScroll.value) {
                        canLoadMore.value = true
                    }
                }
            }
        }
    }
}
