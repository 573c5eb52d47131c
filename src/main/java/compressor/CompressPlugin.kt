/*
 * Holds the global switch that turns on DebugLog's info logging.
 */
package compressor

object CompressPlugin {
    var showLog = false
}
