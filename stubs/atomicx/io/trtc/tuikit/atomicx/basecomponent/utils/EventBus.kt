/* Stands in for the TUIKit atomicx event bus (not in the vendored slice): events posted to every subscriber of their type. */
package io.trtc.tuikit.atomicx.basecomponent.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

object EventBus {
    val events = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    fun post(event: Any) {
        events.tryEmit(event)
    }

    inline fun <reified T> onEvent(scope: CoroutineScope, crossinline handler: (T) -> Unit): Job =
        scope.launch { events.filterIsInstance<T>().collect { handler(it) } }
}
