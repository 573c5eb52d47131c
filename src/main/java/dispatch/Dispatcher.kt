/*
 * Wraps the sink that receives each dispatched value.
 */
package dispatch

class Dispatcher(val sink: Sink) {
    fun interface Sink { fun send(value: Any?) }
}
