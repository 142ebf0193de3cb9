package io.trtc.tuikit.atomicx.chatsetting.ui

import kotlinx.coroutines.delay

// Waits a second before reloading the member list.
private suspend fun delayThenRefreshMembers(onMemberListRefresh: () -> Unit) {
    // Milliseconds; if the coroutine is cancelled here, the refresh never runs.
    delay(1000)
    onMemberListRefresh()
}
