/*
 * Declares the small callback and holder types that the adapter classes pass around, plus adapters
 * onto camera types. SurfaceRequest holds the state a processor fills in: provideSurface stores
 * the surface and its release listener, and the transformation fields are set by whoever handles
 * the request. InfoListener and ListenerTask carry transformation info into a processor's
 * renderer, ListenerBridge reports its adapter rather than the value it receives, and
 * ConfigDefaults forwards each read to the config's getConfig(). ImageReaderWrapper exposes an
 * ImageReader as an ImageReaderProxy and wraps each acquired Image as a CameraImage.
 */
package app.adapter

import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.ReadableConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.ValueCallback
import functional.Consumer
import imaging.ImageDetails
import meta.ImageMetadata
import processing.SurfaceProcessor
import java.util.concurrent.Executor

interface StateObserver

interface StateListener

fun interface ReleaseHandle { fun release() }

fun interface SurfaceRequestHandler { fun handle(request: SurfaceRequest?) }

fun interface ClosableHandle { fun close() }

class SurfaceRequest(val resolution: Size, val isPrimary: Boolean = true) {
    val lock = Any()
    var transformationListener: Consumer<Any?>? = null
    var transformationExecutor: Executor? = null
    var transformationInfo: Any? = null
    var surface: Surface? = null
    var releaseListener: Runnable? = null

    /**
     * Keeps the surface and the listener that must run when the surface is no longer needed; the
     * camera test releases an input by calling releaseListener directly.
     */
    fun provideSurface(surface: Surface, executor: Executor, releaseListener: Runnable) {
        this.surface = surface
        this.releaseListener = releaseListener
    }
}

/**
 * Writes every transformation value straight into the processor's renderer, so the renderer holds
 * the latest one sent; the test sends "rotation 0" and reads it back from the renderer.
 */
class InfoListener(val processor: SurfaceProcessor, val request: SurfaceRequest, val mode: Int) : Consumer<Any?> {
    override fun accept(value: Any?) {
        processor.renderer.transformationInfo = value
    }
}

/**
 * Runnable form of one delivery, so a listener call with its captured info can be handed to an
 * Executor.
 */
class ListenerTask(val listener: Consumer<Any?>, val info: Any?, val mode: Int) : Runnable {
    override fun run() = listener.accept(info)
}

class OutputEvent(val output: processing.SurfaceOutput)

class Relay(val handle: Any?)

typealias Trio = Triple<Any?, Any?, Any?>

class PendingTaskHolder(val taskSource: Any?)

class ListenerBridge(val adapter: Any?, val listener: ValueCallback, val mode: Int) : ValueCallback {
    /**
     * Drops the incoming value and reports the adapter it was built with, so a listener sees the
     * wrapper rather than the object that fired.
     */
    override fun onValue(value: Any?) = listener.onValue(adapter)
}

/**
 * Every function reads through config.getConfig() rather than the config itself, so a
 * ReadableConfig answers from whatever bundle that call returns.
 */
object ConfigDefaults {
    fun retrieve(config: ReadableConfig, option: Config.Option) = config.getConfig().retrieveOption(option)
    fun retrieveOrDefault(config: ReadableConfig, option: Config.Option, defaultValue: Any?) =
        config.getConfig().retrieveOption(option, defaultValue)
    fun contains(config: ReadableConfig, option: Config.Option) = config.getConfig().containsOption(option)
    fun listOptions(config: ReadableConfig) = config.getConfig().listOptions()
    fun findOptions(config: ReadableConfig, matcher: ListenerBridge) = config.getConfig().findOptions(matcher)
    fun retrieveWithPriority(config: ReadableConfig, option: Config.Option, priority: Config.OptionPriority) =
        config.getConfig().retrieveOptionWithPriority(option, priority)
    fun priorities(config: ReadableConfig, option: Config.Option) = config.getConfig().getPriorities(option)
    fun priorityOf(config: ReadableConfig, option: Config.Option) = config.getConfig().getOptionPriority(option)
}

interface CameraImage {
    fun getWidth(): Int
    fun getHeight(): Int
    fun imageInfo(): ImageDetails
}

/**
 * Reports the given size and info instead of the wrapped image's, so one image can be presented
 * with another size or metadata.
 */
class SettableCameraImage(val image: CameraImage, val size: Size, val info: ImageDetails) : CameraImage {
    override fun getWidth() = size.width
    override fun getHeight() = size.height
    override fun imageInfo() = info
}

class ImageReaderWrapper(val reader: ImageReader) : ImageReaderProxy {
    /**
     * Null stays null; a live Image becomes a CameraImage that reads width and height from it on
     * each call and builds fresh metadata with an empty tag bundle and the image timestamp.
     */
    private fun wrap(image: Image?) = image?.let {
        object : CameraImage {
            override fun getWidth() = it.width
            override fun getHeight() = it.height
            override fun imageInfo() = ImageDetails(ImageMetadata(it, TagBundle.emptyBundle(), it.timestamp))
        }
    }

    override fun getMaxImages() = reader.maxImages
    override fun getImageFormat() = reader.imageFormat
    override fun acquireLatestImage() = wrap(reader.acquireLatestImage())
    override fun acquireNextImage() = wrap(reader.acquireNextImage())
    override fun getWidth() = reader.width
    override fun getHeight() = reader.height
    override fun getSurface(): Surface? = reader.surface
    /**
     * A null listener stops further callbacks; the camera test posts a second frame and sees no
     * new call.
     */
    override fun clearOnImageAvailableListener() = reader.setOnImageAvailableListener(null, null)
    /**
     * A null handler makes ImageReader deliver on the registering thread's looper, and the
     * callback then hops to the executor; the listener receives the ImageReader that fired.
     */
    override fun setOnImageAvailableListener(listener: ValueCallback, executor: Executor) =
        reader.setOnImageAvailableListener({ executor.execute { listener.onValue(it) } }, null)
    /**
     * After close the reader hands out no more images; the camera test expects
     * IllegalStateException from acquireLatestImage.
     */
    override fun close() = reader.close()
}
