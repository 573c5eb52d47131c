package app.adapter

import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.G_2
import androidx.camera.core.impl.T_2
import androidx.camera.core.impl.U_2
import androidx.camera.core.impl.c_2
import androidx.camera.core.impl.r_2
import androidx.camera.core.impl.w0_2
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

    fun provideSurface(surface: Surface, executor: Executor, releaseListener: Runnable) {
        this.surface = surface
        this.releaseListener = releaseListener
    }
}

class InfoListener(val processor: SurfaceProcessor, val request: SurfaceRequest, val mode: Int) : Consumer<Any?> {
    override fun accept(value: Any?) {
        processor.renderer.transformationInfo = value
    }
}

class ListenerTask(val listener: Consumer<Any?>, val info: Any?, val mode: Int) : Runnable {
    override fun run() = listener.accept(info)
}

class OutputEvent(val output: processing.SurfaceOutput)

class Relay(val handle: Any?)

typealias Trio = Triple<Any?, Any?, Any?>

class PendingTaskHolder(val taskSource: Any?)

class ListenerBridge(val adapter: Any?, val listener: T_2, val mode: Int) : T_2 {
    override fun a(value: Any?) = listener.a(adapter)
}

object ConfigDefaults {
    fun retrieve(config: r_2, option: c_2) = config.b0().f(option)
    fun retrieveOrDefault(config: r_2, option: c_2, defaultValue: Any?) = config.b0().t0(option, defaultValue)
    fun contains(config: r_2, option: c_2) = config.b0().r(option)
    fun listOptions(config: r_2) = config.b0().q()
    fun findOptions(config: r_2, matcher: ListenerBridge) = config.b0().n(matcher)
    fun retrieveWithPriority(config: r_2, option: c_2, priority: G_2) = config.b0().H(option, priority)
    fun priorities(config: r_2, option: c_2) = config.b0().N(option)
    fun priorityOf(config: r_2, option: c_2) = config.b0().r0(option)
}

interface CameraImage {
    fun getWidth(): Int
    fun getHeight(): Int
    fun imageInfo(): ImageDetails
}

class SettableCameraImage(val image: CameraImage, val size: Size, val info: ImageDetails) : CameraImage {
    override fun getWidth() = size.width
    override fun getHeight() = size.height
    override fun imageInfo() = info
}

class ImageReaderWrapper(val reader: ImageReader) : U_2 {
    private fun wrap(image: Image?) = image?.let {
        object : CameraImage {
            override fun getWidth() = it.width
            override fun getHeight() = it.height
            override fun imageInfo() = ImageDetails(ImageMetadata(it, w0_2.b, it.timestamp))
        }
    }

    override fun Q() = reader.maxImages
    override fun W() = reader.imageFormat
    override fun acquireLatestImage() = wrap(reader.acquireLatestImage())
    override fun g0() = wrap(reader.acquireNextImage())
    override fun getWidth() = reader.width
    override fun getHeight() = reader.height
    override fun getSurface(): Surface? = reader.surface
    override fun p0() = reader.setOnImageAvailableListener(null, null)
    override fun q0(listener: T_2, executor: Executor) =
        reader.setOnImageAvailableListener({ executor.execute { listener.a(it) } }, null)
    override fun close() = reader.close()
}
