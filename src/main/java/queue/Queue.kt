/*
 * Tracks queued jobs by key and entries in active and pending sets; update runs an entry's change
 * callback and does nothing for a null entry.
 */
package queue

fun interface JobTarget { fun isRetained(): Boolean }

class QueuedJob(private val key: Any?, val owner: Lazy<Any?>?, val prepare: Runnable = Runnable {}) {
    fun key() = key
}

class QueueEntry(var job: QueuedJob? = null, val onChanged: Runnable = Runnable {})

class QueueManager {
    val active = HashSet<QueueEntry?>()
    val pending = HashSet<QueueEntry?>()
    val jobsByKey = HashMap<Any?, QueuedJob>()

    fun update(entry: QueueEntry?) = entry?.onChanged?.run()
}
