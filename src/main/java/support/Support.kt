/*
 * Converts an event to a name and data map, null staying null, and logs info messages only while
 * CompressPlugin.showLog is on.
 */
package support

import android.util.Log
import compressor.CompressPlugin
import plugin.EventData

object Converters {
    fun toMessage(event: EventData?) = event?.let { mapOf("name" to it.name, "data" to it.data) }
}

object DebugLog {
    fun log(message: String) {
        if (CompressPlugin.showLog) Log.i("CompressPlugin", message)
    }
}
