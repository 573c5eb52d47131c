// Stand-in for the one member of the document toolkit's external parser that the project calls
// (not served as a callable member).
package org.apache.tika.parser.external

import java.io.InputStream

class ExternalParser {
    companion object {
        @JvmStatic fun writeToProcess(process: Process?, input: InputStream?) {
            process!!.outputStream.use { input!!.copyTo(it) }
        }
    }
}
