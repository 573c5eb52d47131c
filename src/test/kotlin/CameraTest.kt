/*
 * Robolectric tests that pin down what TaskRunner and ProxyAdapter do for each mode number, using
 * a direct executor so every task runs inline and a GlRenderer initialized on the test thread.
 * They cover listener delivery, release order, output registration and closing, input surface
 * setup and release, renderer checks, deferrable surface termination, empty config defaults, and
 * the image reader and plane adapters.
 */
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.TestPlane
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.ObservedValue
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.ValueCallback
import app.adapter.CameraImage
import app.adapter.ImageReaderWrapper
import app.adapter.ProxyAdapter
import app.adapter.ReleaseHandle
import app.adapter.SettableCameraImage
import app.adapter.StateListener
import app.adapter.StateObserver
import app.adapter.SurfaceRequest
import app.adapter.SurfaceRequestHandler
import app.adapter.TaskRunner
import core.DualSurfaceProcessor
import imaging.ImageDetails
import gl.GlRenderer
import processing.SurfaceOutput
import processing.SurfaceProcessor
import meta.ImageMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Runs each task at once on the caller, so effects are visible as soon as run() returns, with
     * no looper idling.
     */
    private val direct = Executor { it.run() }
    /**
     * Initialized on the test thread; inputSurfaceChecksTheRenderer shows that an uninitialized
     * renderer, or one initialized on another thread, makes input setup throw.
     */
    private val renderer = GlRenderer().apply { init() }

    /**
     * Modes 0 and 2 pass the first argument to the callback given second, while mode 3 passes the
     * second argument, the request, to the handler given first; got records the order of delivery.
     */
    @Test fun listenersReceiveTheObserverAndListener() {
        val got = ArrayList<Any?>()
        val observer = object : StateObserver {}
        val listener = object : StateListener {}
        TaskRunner(observer, ValueCallback { got += it }, 0).run()
        TaskRunner(listener, ValueCallback { got += it }, 2).run()
        val request = SurfaceRequest(Size(1, 1))
        TaskRunner(SurfaceRequestHandler { got += it }, request, 3).run()
        assertEquals(listOf(observer, listener, request), got)
    }

    /**
     * Mode 1 releases the first handle before the second, and a null second handle is skipped
     * without error.
     */
    @Test fun releaseHandlesInOrder() {
        val released = ArrayList<String>()
        TaskRunner(ReleaseHandle { released += "target" }, ReleaseHandle { released += "payload" }, 1).run()
        TaskRunner(ReleaseHandle { released += "alone" }, null, 1).run()
        assertEquals(listOf("target", "payload", "alone"), released)
    }

    /**
     * Mode 8 registers an output with a plain processor and mode 12 with a dual one; both must put
     * the surface in the renderer and the processor map.
     */
    @Test fun outputsRegisterAndCloseForBothProcessors() {
        for ((processor, id) in listOf(SurfaceProcessor(renderer, direct, Handler(Looper.getMainLooper())) to 8,
                DualSurfaceProcessor(renderer, direct, Handler(Looper.getMainLooper())) to 12)) {
            // A fresh surface per pass keeps the two processors' registrations apart in the shared
            // renderer.
            val surface = Surface(android.graphics.SurfaceTexture(0))
            val output = SurfaceOutput(surface)
            TaskRunner(processor, output, id).run()
            assertTrue(surface in renderer.outputs)
            assertSame(surface, processor.outputSurfaces[output])
            // output.closeListener is the reference filled during registration; mode 10 fires it,
            // and the test expects the output closed and gone from both the processor map and the
            // renderer.
            TaskRunner(output, output.closeListener, 10).run()
            assertTrue(output.closed)
            assertTrue(processor.outputSurfaces.isEmpty())
            assertFalse(surface in renderer.outputs)
        }
    }

    /**
     * Mode 9 sets up an input for a plain processor: one live input, a valid surface, the direct
     * executor for transformation updates, and the request's current transformation info copied to
     * the renderer at once.
     */
    @Test fun inputSurfaceIsProvidedAndReleased() {
        val processor = SurfaceProcessor(renderer, direct, Handler(Looper.getMainLooper()))
        val request = SurfaceRequest(Size(640, 480))
        request.transformationInfo = "rotation 90"
        TaskRunner(processor, request, 9).run()
        assertEquals(1, processor.inputSurfaceCount)
        assertTrue(request.surface!!.isValid)
        assertSame(direct, request.transformationExecutor)
        assertEquals("rotation 90", renderer.transformationInfo)
        // Later updates reach the renderer through the listener that setup left on the request.
        request.transformationListener!!.accept("rotation 0")
        assertEquals("rotation 0", renderer.transformationInfo)
        // Running the release listener reverses setup: count back to 0, listener cleared, surface
        // released and no longer valid.
        request.releaseListener!!.run()
        assertEquals(0, processor.inputSurfaceCount)
        assertNull(request.transformationListener)
        assertFalse(request.surface!!.isValid)
    }

    /**
     * Two broken renderers, one never initialized and one initialized on another thread, must make
     * modes 9 and 11 throw IllegalStateException for both processor kinds.
     */
    @Test fun inputSurfaceChecksTheRenderer() {
        // join waits for init to finish, so the renderer is initialized, but on a thread other
        // than the test's.
        for (broken in listOf(GlRenderer(), GlRenderer().apply { Thread { init() }.apply { start(); join() } })) {
            for ((processor, id) in listOf(SurfaceProcessor(broken, direct, Handler(Looper.getMainLooper())) to 9,
                    DualSurfaceProcessor(broken, direct, Handler(Looper.getMainLooper())) to 11)) {
                try {
                    TaskRunner(processor, SurfaceRequest(Size(4, 4)), id).run()
                    fail()
                } catch (e: IllegalStateException) {
                    // The count already reads 1 after the throw, so the input is counted before
                    // the renderer checks run.
                    assertEquals(1, processor.inputSurfaceCount)
                }
            }
        }
    }

    /**
     * Mode 11 on a dual processor fills primaryTexture for a primary request and secondaryTexture
     * for a non-primary one; releasing the secondary leaves one input.
     */
    @Test fun dualProcessorSetsTheRequestedTexture() {
        val processor = DualSurfaceProcessor(renderer, direct, Handler(Looper.getMainLooper()))
        val primary = SurfaceRequest(Size(640, 480), true)
        val secondary = SurfaceRequest(Size(320, 240), false)
        TaskRunner(processor, primary, 11).run()
        TaskRunner(processor, secondary, 11).run()
        assertEquals(2, processor.inputSurfaceCount)
        assertTrue(processor.primaryTexture != null && processor.secondaryTexture != null)
        assertTrue(primary.surface!!.isValid && secondary.surface!!.isValid)
        secondary.releaseListener!!.run()
        assertEquals(1, processor.inputSurfaceCount)
    }

    /**
     * Mode 26 on a DeferrableSurface whose termination future completed lowers TOTAL_COUNT by one;
     * with a failed future it throws IllegalArgumentException whose message holds the surface
     * state and whose cause's cause is the original failure.
     */
    @Test fun terminationLowersTheCountOrReportsTheFailure() {
        val done = DeferrableSurface(CompletableFuture.completedFuture(null))
        // TOTAL_COUNT is shared static state, so the test measures the change from before instead
        // of an absolute value.
        val before = DeferrableSurface.TOTAL_COUNT.get()
        TaskRunner(done, "trace", 26).run()
        assertEquals(before - 1, DeferrableSurface.TOTAL_COUNT.get())
        val failure = RuntimeException("lost")
        // useCount 2 is what shows up in the message as use_count: 2.
        val failed = DeferrableSurface(CompletableFuture.failedFuture<Any>(failure)).apply { useCount = 2 }
        try {
            TaskRunner(failed, "trace", 26).run()
            fail()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("[closed: false, use_count: 2]"))
            assertSame(failure, e.cause!!.cause)
        }
    }

    /**
     * Mode 25 gives a config view over the empty bundle: plain retrieve of a missing option throws
     * IllegalArgumentException, retrieve with a default returns the default, every list is empty,
     * and checkUnsetOption passes.
     */
    @Test fun emptyConfigAnswersDefaults() {
        val config = ProxyAdapter(25)
        val option = Config.Option("x")
        assertSame(OptionsBundle.emptyBundle(), config.getConfig())
        try {
            config.retrieveOption(option)
            fail()
        } catch (e: IllegalArgumentException) {
        }
        assertEquals("d", config.retrieveOption(option, "d"))
        assertFalse(config.containsOption(option))
        assertTrue(config.listOptions().isEmpty() && config.getPriorities(option).isEmpty())
        config.checkUnsetOption()
        // Mode 26 also accepts an ObservedValue, and that adapter's toString wraps the value's own
        // text in "[Result: ...]".
        assertEquals("[Result: <Value: 5>]", ProxyAdapter(ObservedValue(5), 26).toString())
    }

    /**
     * Mode 5 forwards each reader query, the listener setup and close to the wrapped ImageReader.
     */
    @Test fun imageReaderAdapterServesTheReader() {
        val reader = ImageReader.newInstance(8, 6, ImageFormat.YUV_420_888, 2)
        val adapter = ProxyAdapter(ImageReaderWrapper(reader), 5)
        assertEquals(listOf(8, 6, ImageFormat.YUV_420_888, 2), listOf(adapter.getWidth(), adapter.getHeight(), adapter.getImageFormat(), adapter.getMaxImages()))
        assertSame(reader.surface, adapter.getSurface())
        val calls = ArrayList<Any?>()
        adapter.setOnImageAvailableListener(ValueCallback { calls += it }, direct)
        postFrame(reader)
        // The callback receives the adapter itself, not the reader that fired, after one frame.
        assertEquals(listOf(adapter), calls)
        val image = adapter.acquireLatestImage()!!
        assertEquals(listOf(8, 6), listOf(image.getWidth(), image.getHeight()))
        adapter.clearOnImageAvailableListener()
        postFrame(reader)
        // Clearing the listener stops delivery: the second frame adds no call.
        assertEquals(1, calls.size)
        adapter.close()
        try {
            reader.acquireLatestImage()
            fail()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Posting an empty canvas to the reader's surface queues one image; idling the main looper
     * then delivers the available callback, because the listener was registered with no handler on
     * this thread.
     */
    private fun postFrame(reader: ImageReader) {
        val canvas = reader.surface.lockCanvas(null)
        reader.surface.unlockCanvasAndPost(canvas)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * wrapImage keeps width, height and details from the source image but replaces its tags with
     * the empty bundle, and maps null to null.
     */
    @Test fun wrapImageKeepsSizeWithEmptyTags() {
        assertNull(ProxyAdapter.wrapImage(null))
        val source = object : CameraImage {
            override fun getWidth() = 3
            override fun getHeight() = 2
            override fun imageInfo() = ImageDetails(ImageMetadata(null, TagBundle(mapOf("t" to 1)), 9L))
        }
        val image = ProxyAdapter.wrapImage(source)!!
        assertEquals(listOf<Any>(3, 2, 9L), listOf(image.getWidth(), image.getHeight(), image.imageInfo().details()))
        assertSame(TagBundle.emptyBundle(), image.imageInfo().metadata.tags)
    }

    /**
     * Mode 0 on a plane reports its pixel stride, row stride and buffer; with TestPlane(2, buffer)
     * the test expects 2, 16 and the same buffer instance.
     */
    @Test fun planeValuesComeFromThePlane() {
        val buffer = ByteBuffer.allocate(4)
        val adapter = ProxyAdapter(TestPlane(2, buffer), 0)
        assertEquals(listOf(2, 16), listOf(adapter.getPixelStride(), adapter.getRowStride()))
        assertSame(buffer, adapter.getBuffer())
    }
}
