/*
 * Suspending collector and stream interfaces for pushing values one at a time.
 */
package stream

interface StreamCollector { suspend fun emit(value: Any?) }

interface ValueStream { suspend fun collect(collector: StreamCollector) }
