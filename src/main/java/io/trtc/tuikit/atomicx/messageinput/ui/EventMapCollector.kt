package io.trtc.tuikit.atomicx.messageinput.ui

import kotlinx.coroutines.flow.FlowCollector

// Forwards only map-shaped events to the downstream collector.
class EventMapCollector(private val collector: FlowCollector<Map<*, *>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Anything else, including null, is dropped without an error.
        if (value is Map<*, *>) {
            collector.emit(value)
        }
    }
}
