// Stand-in for the document toolkit's async processor, only the total count that the project sets.
package org.apache.tika.pipes.async

import org.apache.tika.pipes.pipesiterator.TotalCounter

class AsyncProcessor {
    var total = -1L

    companion object {
        @JvmStatic fun startTotalCount(processor: AsyncProcessor?, counter: TotalCounter?) {
            counter!!.start()
            processor!!.total = counter.total
        }
    }
}
