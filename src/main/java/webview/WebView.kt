package webview

import functional.Consumer
import messaging.MethodCodec
import messaging.Messenger

class ApiRegistrar(val messenger: Messenger?, private val codec: MethodCodec) {
    fun codec() = codec
}

class ChannelApi(val registrar: ApiRegistrar)

class JavaScriptChannel(val api: ChannelApi)

/** Turns the host's decoded reply into a result: a list of code, message and details is an error. */
class ReplyHandler(val callback: ResultCallback, val mode: Int) : Consumer<Any?> {
    /**
     * Only a list of two or more items is an error, reported as "code: message"; anything else,
     * null included, is a success.
     */
    override fun accept(value: Any?) = callback.accept(
        if (value is List<*> && value.size > 1) Result.failure(IllegalStateException("${value[0]}: ${value[1]}"))
        else Result.success(Unit)
    )
}

/** Mode 1 expects no answer but success, and rethrows the host's error. */
class ResultCallback(val mode: Int) : Consumer<Result<Unit>> {
    /**
     * Rethrows the failure in the caller, so the host's error comes out of the call that delivered
     * the reply.
     */
    override fun accept(value: Result<Unit>) = value.getOrThrow()
}
