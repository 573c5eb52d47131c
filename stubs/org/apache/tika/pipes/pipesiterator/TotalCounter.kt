// Stand-in for the document toolkit's total counter, handed in by the caller.
package org.apache.tika.pipes.pipesiterator

interface TotalCounter {
    val total: Long
    fun start()
}
