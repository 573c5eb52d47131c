/*
 * Exercises the host-facing adapters: print job completion through PrintJobWatcher and
 * PrintBridge, HTML render errors, font and result callbacks, JavaScript channel messages, the
 * webview feature boundary, content provider queries, binary message intake and list layout
 * bounds. Every channel call made by the watcher's bridge is appended to calls as a method name
 * and an argument map. The print tests compare that list against maps built by completion.
 * PrintJob objects are built by reflection over a PrintManager whose service answers nothing, so
 * each job reports only the state it was created with.
 */
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.print.IPrintManager
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import app.adapter.ProxyAdapter
import app.adapter.TaskRunner
import messaging.ChannelInvoker
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import printing.PrintBridge
import printing.PrintJobWatcher
import printing.RenderClient
import recycler.ItemLayoutParams
import recycler.ListLayout
import text.FontCallback
import webview.ApiRegistrar
import webview.ChannelApi
import webview.JavaScriptChannel
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/** Answers "query = ?" with the selection and its arguments as a one-row cursor. */
class EchoProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("selection", "arg")).apply { addRow(arrayOf(selection, args!![0])) }
    /**
     * The remaining operations are inert, since only query is exercised.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class HostTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so every test starts with an empty list for the
     * watcher to fill.
     */
    private val calls = ArrayList<Pair<String, Any?>>()
    private val watcher = PrintJobWatcher("job-1", PrintBridge(ChannelInvoker { method, args, _ -> calls += method to args }))

    /** The platform's PrintManager over a print service that knows no job, so a job keeps the state it was given. */
    private val printManager = context.getSystemService(PrintManager::class.java).also {
        // Replacing the private mService field with a proxy that returns null from every method
        // keeps a job from refreshing its state through the service.
        ReflectionHelpers.setField(it, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, _, _ -> null })
    }

    /**
     * PrintJob has no public constructor, so reflection passes it a PrintJobInfo carrying the
     * wanted state, along with the stubbed manager.
     */
    private fun job(state: Int) = ReflectionHelpers.callConstructor(
        PrintJob::class.java, ClassParameter.from(PrintJobInfo::class.java, PrintJobInfo().apply { this.state = state }),
        ClassParameter.from(PrintManager::class.java, printManager)
    )

    private fun completion(completed: Boolean, error: String?) = "onCompleted" to hashMapOf("completed" to completed, "error" to error, "job" to "job-1")

    @Test fun printStatesAreReported() {
        val pending = ArrayList<Boolean>()
        // Covers three ending states, a missing job (null) and a started job; the runner gets a
        // one-element flag array that it may clear.
        for (state in listOf(PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_CANCELED, PrintJobInfo.STATE_FAILED, null, PrintJobInfo.STATE_STARTED)) {
            watcher.printJob = state?.let(::job)
            val flag = booleanArrayOf(true)
            TaskRunner(watcher, flag, 20).run()
            // Records whether the flag was still set after the run. Completed, canceled and failed
            // jobs and a missing job clear it; a started job leaves it set.
            pending += flag[0]
        }
        assertEquals(listOf(false, false, false, false, true), pending)
        // Five runs give four reports, because the started job reports nothing. Completed gives
        // completed true; canceled gives false with no error; failed and a missing job both give
        // false with "Unable to print".
        assertEquals(
            listOf(completion(true, null), completion(false, null), completion(false, "Unable to print"), completion(false, "Unable to print")),
            calls
        )
    }

    @Test fun printExceptionsAreReportedWithTheJobState() {
        watcher.printJob = job(PrintJobInfo.STATE_COMPLETED)
        // The exception's message becomes the error text, while completed still follows the job:
        // true for the completed job, false once the job is null.
        TaskRunner(watcher, Exception("jammed"), 21).run()
        watcher.printJob = null
        TaskRunner(watcher, Exception("gone"), 21).run()
        assertEquals(listOf(completion(true, "jammed"), completion(false, "gone")), calls)
    }

    @Test fun htmlErrorsGoToTheHostChannel() {
        // Kind 0 on a RenderClient forwards the message to the watcher's channel, tagged with the
        // watcher's job id.
        ProxyAdapter(RenderClient(watcher), 0).sendHtmlError("bad")
        assertEquals(listOf("onHtmlError" to hashMapOf("error" to "bad", "job" to "job-1")), calls)
    }

    @Test fun callbacksAndResultsReceiveTheirValues() {
        val fonts = ArrayList<Typeface?>()
        TaskRunner(FontCallback { fonts += it }, Typeface.DEFAULT_BOLD, 22).run()
        assertEquals(listOf(Typeface.DEFAULT_BOLD), fonts)
        val result = RecordingResult()
        TaskRunner(result, "value", 24).run()
        // A null target with kind 24 is swallowed without throwing and leaves no answer.
        TaskRunner(null, "lost", 24).run()
        ProxyAdapter(result, 0).deliverResult("row")
        // An error delivered here is answered with the code sqlite_error and the given message.
        // RecordingResult does not keep the null details.
        ProxyAdapter(result, 0).deliverError("locked", null)
        assertEquals(listOf(listOf("value"), listOf("row"), listOf("sqlite_error", "locked")), result.answers)
    }

    @Test fun javaScriptMessagesAreSentAndRepliesChecked() {
        // TextCodec is a shared object, so its record is cleared before use.
        TextCodec.sent.clear()
        val channel = JavaScriptChannel(ChannelApi(ApiRegistrar(TextCodec, TextCodec)))
        TextCodec.reply = null
        // With reply null the send succeeds. The sent message is one list holding the channel
        // itself and the text, shown by its toString.
        TaskRunner(channel, "hi", 27).run()
        assertEquals("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", TextCodec.sent.single().first)
        assertEquals("[$channel, hi]", TextCodec.sent.single().second)
        // A three-element reply is read as code, message and details. The runner then throws
        // IllegalStateException, joining the first two with a colon.
        TextCodec.reply = listOf("channel-error", "refused", null)
        try {
            TaskRunner(channel, "hi", 27).run()
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("channel-error: refused", e.message)
        }
    }

    @Test fun featureProviderCastsTheBoundaries() {
        val statics = InvocationHandler { _, _, _ -> null }
        val converter = InvocationHandler { _, _, _ -> null }
        val adapter = ProxyAdapter(object : WebViewProviderFactoryBoundaryInterface {
            override val supportedFeatures = arrayOf("A", "B")
            override val statics = statics
            override val webkitToCompatConverter = converter
        }, 0)
        assertArrayEquals(arrayOf("A", "B"), adapter.supportedFeatures())
        // The adapter returns proxies built around the handlers rather than the handlers
        // themselves, so identity is checked on each proxy's invocation handler.
        assertSame(statics, Proxy.getInvocationHandler(adapter.getStatics()))
        assertSame(converter, Proxy.getInvocationHandler(adapter.getWebkitToCompatConverter()))
    }

    @Test fun queryGoesToTheProviderOfTheUri() {
        // Registers EchoProvider under the authority "fonts", which the adapter resolves from the
        // URI.
        Robolectric.setupContentProvider(EchoProvider::class.java, "fonts")
        val adapter = ProxyAdapter(context, Uri.parse("content://fonts/list"))
        // EchoProvider's cursor echoes the selection the adapter wrote and the first argument it
        // passed.
        val cursor = adapter.query(Uri.parse("content://fonts/list"), null, arrayOf("Roboto"))!!
        cursor.moveToFirst()
        assertEquals(listOf("query = ?", "Roboto"), listOf(cursor.getString(0), cursor.getString(1)))
        // For a known authority the adapter holds a ContentProviderClient, and close must release
        // it; this is checked through the client's private mClosed flag.
        val client = adapter.delegate as android.content.ContentProviderClient
        adapter.close()
        assertTrue(ReflectionHelpers.getField<AtomicBoolean>(client, "mClosed").get())
        // An authority with no provider makes query return null, and close still succeeds.
        val none = ProxyAdapter(context, Uri.parse("content://none/list"))
        assertNull(none.query(Uri.parse("content://none/list"), null, arrayOf("x")))
        none.close()
    }

    @Test fun messagesAreDecodedWithoutReply() {
        val message = ByteBuffer.wrap("hello".toByteArray())
        // The reply callback calls fail(), so the test also proves no reply is sent.
        ProxyAdapter(null, 0).onMessage(message) { fail() }
        // The position reaching the limit shows that the whole buffer was read.
        assertEquals(message.limit(), message.position())
    }

    @Test fun listBoundsTakeInsetsAndMargins() {
        val group = object : ViewGroup(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        group.setPadding(0, 10, 0, 16)
        val child = View(context)
        group.addView(child)
        child.layoutParams = ItemLayoutParams(50, 100).apply { topMargin = 3; bottomMargin = 4; insets.set(0, 5, 0, 6) }
        group.layout(0, 0, 100, 800)
        child.layout(0, 100, 50, 200)
        val adapter = ProxyAdapter(ListLayout(group), 0)
        // parentStart is the top padding, 10. parentEnd is 800 minus the bottom padding 16, giving
        // 784. childStart is the top 100 minus margin 3 minus inset 5, giving 92. childEnd is the
        // bottom 200 plus margin 4 plus inset 6, giving 210.
        assertEquals(listOf(10, 784, 92, 210), listOf(adapter.parentStart(), adapter.parentEnd(), adapter.childStart(child), adapter.childEnd(child)))
        assertSame(child, adapter.childAt(0))
    }
}
