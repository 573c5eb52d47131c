/*
 * Checks queue, future, binder and stream behavior reached through TaskRunner and ProxyAdapter.
 * Each test builds a small target, drives it once or a few times, and then inspects the shared
 * log, a TaskSource's task, a recorded binder transaction or a stream. RecordingBinder receives
 * the IPC calls and captures the code, the flags and whatever its read lambda pulls from the
 * parcel. This lets the tests compare the exact parcel layout a stub writes.
 */
import android.os.Binder
import android.os.Parcel
import android.os.RemoteException
import app.adapter.ClosableHandle
import app.adapter.PendingTaskHolder
import app.adapter.ProxyAdapter
import app.adapter.TaskRunner
import completer.ResultCompleter
import dispatch.Dispatcher
import futures.CombinedFuture
import model.RequestData
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import queue.JobTarget
import queue.QueueEntry
import queue.QueueManager
import queue.QueuedJob
import remote.RemoteService
import service.ServiceStub
import stream.StreamCollector
import tasks.TaskSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Records each transaction: its code, flags and the parcel's contents as read by [read]. */
class RecordingBinder(private val read: (Parcel) -> List<Any?>) : Binder() {
    val calls = ArrayList<List<Any?>>()
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // The read lambda must consume the parcel in the order the caller wrote it, or the
        // recorded values shift.
        calls += listOf(code, flags) + read(data)
        // Returning true marks the transaction as handled, so the caller sees no failure.
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private val log = ArrayList<Any?>()

    @Test fun dispatcherSinkReceivesThePayload() {
        // Kinds 4 and 5 both hand the payload straight to the Dispatcher's function.
        TaskRunner(Dispatcher { log += it }, "a", 4).run()
        TaskRunner(Dispatcher { log += it }, "b", 5).run()
        assertEquals(listOf("a", "b"), log)
    }

    @Test fun jobIsPreparedThenSetThenAnnounced() {
        // lateinit lets both runnables refer to the entry, which is created after the job.
        lateinit var entry: QueueEntry
        val job = QueuedJob("k", null, Runnable { log += "prepare:${entry.job}" })
        entry = QueueEntry(null, Runnable { log += "changed:${entry.job === job}" })
        TaskRunner(entry, job, 6).run()
        // The job's prepare runnable still sees entry.job as null, so preparation happens before
        // the job is stored. The entry's runnable then sees that very job object.
        assertEquals(listOf("prepare:null", "changed:true"), log)
    }

    @Test fun activatingAnEntryKeepsOnlyRetainedKeys() {
        val manager = QueueManager()
        // One entry is already active, and every later activation must notify it too.
        manager.active += QueueEntry(null, Runnable { log += "old" })
        val before = mutableListOf("old")
        // Four cases: no job, a job with no owner, and owners whose JobTarget answers false or
        // true.
        for ((key, owner) in listOf("jobless" to null, "none" to null, "dropped" to lazyOf(JobTarget { false }), "kept" to lazyOf(JobTarget { true }))) {
            val entry = QueueEntry(if (key == "jobless") null else QueuedJob(key, owner), Runnable { log += key })
            manager.pending += entry
            entry.job?.let { manager.jobsByKey[key] = it }
            log.clear()
            // Kind 7 moves the entry from pending to active. It runs the entry's runnable first,
            // then those of all entries already active.
            TaskRunner(manager, entry, 7).run()
            assertTrue(entry in manager.active && entry !in manager.pending)
            assertEquals(key, log[0])
            // The other runnables run in no fixed order, so they are compared sorted; mapping to
            // strings matches the String list.
            assertEquals(before.sorted(), log.drop(1).map { "$it" }.sorted())
            before += key
        }
        // After all four activations, only the key whose owner answered true remains in jobsByKey.
        assertEquals(setOf("kept"), manager.jobsByKey.keys)
    }

    @Test fun successAndFailureFollowTheKind() {
        val source = TaskSource()
        // On success, kind 1 leaves the pending task open, kind 3 completes it, and kind 2 runs a
        // Runnable.
        ProxyAdapter(PendingTaskHolder(source), 1).onSuccess(null)
        assertFalse(source.task.complete)
        ProxyAdapter(Runnable { log += "action" }, 2).onSuccess(null)
        ProxyAdapter(PendingTaskHolder(source), 3).onSuccess(null)
        assertTrue(source.task.complete)
        // On failure, kind 1 closes the handle and kind 2 does not.
        ProxyAdapter(ClosableHandle { log += "closed" }, 1).onFailure(Exception())
        ProxyAdapter(ClosableHandle { log += "wrong" }, 2).onFailure(Exception())
        assertEquals(listOf("action", "closed"), log)
    }

    @Test fun futuresApplyAndBindOnce() {
        // Kind 0 applies the Transform and returns a future that is already complete, so getNow
        // gives 4 instead of the null fallback.
        assertEquals(4, ProxyAdapter(function.Transform { (it as Int) * 2 }, 0).apply(2).getNow(null))
        val future = CombinedFuture()
        val adapter = ProxyAdapter(future, 0)
        val first = ResultCompleter()
        // The first binding returns a description naming the adapter. A second binding throws, and
        // the completer stays the first one.
        assertEquals("ListFuture[$adapter]", adapter.bindCompleter(first))
        try {
            adapter.bindCompleter(ResultCompleter())
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("The result can only set once!", e.message)
        }
        assertSame(first, future.completer)
    }

    @Test fun requestIsSentOneWayToTheStub() {
        val binder = RecordingBinder { it.enforceInterface("svc"); listOf(it.readInt(), it.readString()) }
        val source = TaskSource()
        ProxyAdapter(RequestData("req"), 8).accept(service.ServiceClient { ServiceStub(binder, "svc") }, source)
        // The call has code 1 and flag 1 (the one-way flag), then the int 1 and the request string
        // after the interface token. The task completes without waiting for a reply.
        assertEquals(listOf(listOf(1, 1, 1, "req")), binder.calls)
        assertTrue(source.task.complete)
        lateinit var sent: Parcel
        val failing = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                sent = data
                throw RemoteException("dead")
            }
        }
        try {
            // The RemoteException thrown by the binder propagates out of accept.
            ProxyAdapter(RequestData("req"), 8).accept(service.ServiceClient { ServiceStub(failing, "svc") }, TaskSource())
            fail()
        } catch (e: RemoteException) {
        }
        // Parcel.obtain() hands back the same object, which shows the request parcel was recycled
        // even though the transaction threw.
        assertSame(sent, Parcel.obtain())
    }

    @Test fun remoteRequestCompletesThroughTheCallback() {
        val binder = RecordingBinder { it.enforceInterface("remote"); listOf(it.readStrongBinder(), it.readInt(), it.readString(), it.readStrongBinder()) }
        val source = TaskSource()
        ProxyAdapter(object : remote.RemoteApi {}, RequestData("req")).accept(remote.RemoteClient { RemoteService(binder, "remote") }, source)
        val call = binder.calls.single()
        // The call has code 2 and the one-way flag, then the int 1, the request string and a null
        // binder. call[2] is a callback binder that the service can answer through.
        assertEquals(listOf(2, 1, 1, "req", null), listOf(call[0], call[1], call[3], call[4], call[5]))
        assertFalse(source.task.complete)
        (call[2] as Binder).transact(1, Parcel.obtain(), null, 1)
        assertTrue(source.task.complete)
    }

    @Test fun streamEmitsUntilReleased() {
        for (fails in listOf(false, true)) {
            lateinit var safe: StreamCollector
            // The block's collector is captured so it can still be used after collect returns.
            val adapter = ProxyAdapter { collector: StreamCollector ->
                safe = collector
                collector.emit(1)
                collector.emit(2)
                if (fails) throw IllegalArgumentException("block failed")
            }
            val sink = object : StreamCollector {
                override suspend fun emit(value: Any?) { log += value }
            }
            // No step suspends, so the coroutine finishes before startCoroutine returns. The
            // completion logs whether collect failed: false for the plain block, true when the
            // block throws.
            suspend { adapter.collect(sink) }.startCoroutine(Continuation(EmptyCoroutineContext) { log += it.isFailure })
            // In both rounds, emitting after collect has ended fails with IllegalStateException,
            // and 3 never reaches the sink.
            suspend { safe.emit(3) }.startCoroutine(Continuation(EmptyCoroutineContext) { log += it.exceptionOrNull() is IllegalStateException })
        }
        // Each round logs the two emitted values, the collect failure flag, then the late-emit
        // check.
        assertEquals(listOf(1, 2, false, true, 1, 2, true, true), log)
    }

    @Test fun streamsAndProcessesReceiveTheInput() {
        val output = ByteArrayOutputStream()
        // Kind 25 copies the input stream into the output stream.
        TaskRunner(ByteArrayInputStream("copy".toByteArray()), output, 25).run()
        assertEquals("copy", output.toString())
        val cat = ProcessBuilder("cat").start()
        // Kind 28 writes into the process's standard input. readBytes returns only once cat exits,
        // and cat exits only after that input is closed.
        TaskRunner(cat, ByteArrayInputStream("piped".toByteArray()), 28).run()
        assertEquals("piped", cat.inputStream.readBytes().decodeToString())
        val processor = AsyncProcessor()
        // Kind 99 starts the counter, and the processor then reports the counter's total.
        TaskRunner(processor, object : TotalCounter {
            override var total = 0L
            override fun start() { total = 42 }
        }, 99).run()
        assertEquals(42L, processor.total)
    }
}
