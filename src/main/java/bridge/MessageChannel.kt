/*
 * Encodes a message with the codec, sends it on the named channel, and decodes any reply before
 * handing it to the optional consumer.
 */
package bridge

import functional.Consumer
import messaging.MethodCodec
import messaging.Messenger

class MessageChannel(val messenger: Messenger?, val name: String, val codec: MethodCodec, val taskQueue: Any?) {
    fun send(message: Any?, reply: Consumer<Any?>?) =
        messenger!!.send(name, codec.encodeMessage(message)) { reply?.accept(codec.decodeMessage(it)) }
}
