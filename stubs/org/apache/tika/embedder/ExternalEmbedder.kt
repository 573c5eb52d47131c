// Stand-in for the one member of the document toolkit's embedder that the project calls (not served
// as a callable member).
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        @JvmStatic fun copyInput(input: InputStream?, output: OutputStream?) {
            input!!.copyTo(output!!)
        }
    }
}
