/*
 * Wraps a collector with a released flag: values emitted before releaseIntercepted reach the
 * wrapped collector in order, and any emit after it throws IllegalStateException instead of
 * forwarding.
 */
package streaminternal

import stream.StreamCollector
import kotlin.coroutines.CoroutineContext

/** Forwards emits to the collector until it is released. */
class SafeStreamCollector(val collector: StreamCollector, val context: CoroutineContext) : StreamCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emit after the collector was released" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
