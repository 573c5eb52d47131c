/*
 * Declares channel callback types; MessageDecoder reads a ByteBuffer's remaining bytes as UTF-8
 * text, which advances the buffer's position.
 */
package channels

import embedding.ReplyHandle
import java.nio.ByteBuffer

typealias CallResult = plugin.MethodResult

fun interface EventOutput { fun success(event: Any?) }

interface EventStreamHandler {
    fun attachSink(sink: EventOutput)
    fun detachSink()
}

interface MessageHandler { fun onMessage(message: ByteBuffer, reply: ReplyHandle) }

object MessageDecoder {
    fun decode(message: ByteBuffer) = Charsets.UTF_8.decode(message).toString()
}
