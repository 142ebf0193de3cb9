/*
 * Wraps an untyped event flow so that collectors receive only its Map events, filtered through
 * EventMapCollector.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EventMapFlow(private val source: Flow<Any?>) : Flow<Map<*, *>> {
    override suspend fun collect(collector: FlowCollector<Map<*, *>>) {
        source.collect(EventMapCollector(collector))
    }
}
