/*
 * Receives either a serializable result or an error message with details.
 */
package results

import java.io.Serializable

interface ResultSink {
    fun deliverResult(value: Serializable?)
    fun deliverError(message: String?, details: HashMap<*, *>?)
}
