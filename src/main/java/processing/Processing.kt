/*
 * Runs the surface pipeline's processor, outputs and input release. A SurfaceProcessor draws each
 * available frame through its renderer and tracks outputs and the number of live inputs; a
 * SurfaceOutput remembers the close listener passed with getSurface; SurfaceReleaseListener undoes
 * an input by clearing the request's transformation listener, releasing texture and surface and
 * lowering the count.
 */
package processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import app.adapter.OutputEvent
import app.adapter.SurfaceRequest
import functional.Consumer
import gl.GlRenderer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

open class SurfaceProcessor(val renderer: GlRenderer, val executor: Executor, val handler: Handler) :
    SurfaceTexture.OnFrameAvailableListener {
    val outputSurfaces = LinkedHashMap<SurfaceOutput, Surface>()
    var inputSurfaceCount = 0

    override fun onFrameAvailable(texture: SurfaceTexture) {
        // updateTexImage latches the newest frame into the texture, so it must come before draw or
        // the renderer samples the previous frame.
        texture.updateTexImage()
        renderer.draw(texture)
    }
}

class SurfaceOutput(val surface: Surface) {
    val closeListener = AtomicReference<Consumer<OutputEvent>>()
    var closed = false

    fun getSurface(executor: Executor, closeListener: Consumer<OutputEvent>): Surface {
        // Only the latest listener is kept; a second call replaces the first.
        this.closeListener.set(closeListener)
        return surface
    }

    fun close() {
        closed = true
    }
}

open class SurfaceReleaseListener(
    val processor: SurfaceProcessor,
    val request: SurfaceRequest?,
    val texture: SurfaceTexture,
    val surface: Surface
) : Runnable {
    override fun run() {
        request?.transformationListener = null
        // The frame listener is detached before release so no callback reaches a freed texture.
        texture.setOnFrameAvailableListener(null)
        texture.release()
        surface.release()
        processor.inputSurfaceCount--
    }
}
