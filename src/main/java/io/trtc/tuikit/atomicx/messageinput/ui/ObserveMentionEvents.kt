/*
 * Collects the event bus's Map events into MentionOnLongPressCollector so that group-chat
 * long-presses become mentions, suspending until that collection ends or the calling coroutine is
 * cancelled.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import androidx.compose.runtime.MutableState

import io.trtc.tuikit.atomicx.basecomponent.utils.EventBus

suspend fun observeMentionEvents(
    eventBus: EventBus,
    isGroupChat: Boolean,
    editTextState: AndroidEditTextState,
    inputTextState: MutableState<String>,
    isProgrammaticInsertState: MutableState<Boolean>
) {
    EventMapFlow(eventBus.events).collect(
        MentionOnLongPressCollector(
            isGroupChat,
            editTextState,
            inputTextState,
            isProgrammaticInsertState
        )
    )
}
