/*
 * Reports print job outcomes to the host: PrintBridge sends onCompleted with completed, error and
 * the watcher's id, and each watcher holds its job and returns its bridge as listener.
 */
package printing

import android.print.PrintJob
import messaging.ChannelInvoker

/** Tells the host channel how a print job ended. */
class PrintBridge(val channel: ChannelInvoker) {
    fun complete(watcher: PrintJobWatcher, completed: Boolean, error: String?) =
        channel.invokeMethod("onCompleted", hashMapOf("completed" to completed, "error" to error, "job" to watcher.id), null)
}

class PrintJobWatcher(val id: Any?, val bridge: PrintBridge) {
    var printJob: PrintJob? = null
    val listener get() = bridge
}

class RenderClient(val job: PrintJobWatcher)
