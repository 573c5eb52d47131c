/*
 * Writes an error-level message to the Android log under a tag.
 */
package logging

import android.util.Log

object Logger {
    fun error(tag: String, message: String) = Log.e(tag, message)
}
