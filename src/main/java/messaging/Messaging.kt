/*
 * Declares the messenger and codec used by channels and an event sink that emits success
 * envelopes. EventSink sends only while its done flag is unset and while it is still the sink held
 * in the shared reference, encoding each event with the codec and sending it on the named channel.
 */
package messaging

import app.adapter.Trio
import channels.EventOutput
import embedding.ReplyHandle
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

interface Messenger {
    fun send(channel: String?, message: ByteBuffer?, reply: ReplyHandle? = null)
}

interface MethodCodec {
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer
    fun encodeMessage(message: Any?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): Any?
}

fun interface ChannelInvoker { fun invokeMethod(method: String, arguments: Any?, callback: Any?) }

/** Sink of an event channel; owner is (handler, active sink reference, (messenger, codec, channel name)). */
class EventSink(val owner: Trio) : EventOutput {
    val done = AtomicBoolean()

    override fun success(event: Any?) {
        // A replaced sink falls silent: once the reference points at a newer sink, events sent
        // here are dropped without error.
        if (done.get() || (owner.second as AtomicReference<*>).get() !== this) return
        val parts = owner.third as Trio
        (parts.first as Messenger).send(parts.third as String?, (parts.second as MethodCodec).encodeSuccessEnvelope(event))
    }
}
