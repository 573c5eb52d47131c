/*
 * Extends the surface processor with two texture slots, one for the primary input and one for the
 * secondary, and a release listener built with no request, so releasing tears down only the
 * texture and surface and lowers the input count.
 */
package core

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import gl.GlRenderer
import processing.SurfaceProcessor
import processing.SurfaceReleaseListener
import java.util.concurrent.Executor

class DualSurfaceProcessor(renderer: GlRenderer, executor: Executor, handler: Handler) :
    SurfaceProcessor(renderer, executor, handler) {
    var primaryTexture: SurfaceTexture? = null
    var secondaryTexture: SurfaceTexture? = null
}

class DualSurfaceReleaseListener(processor: DualSurfaceProcessor, texture: SurfaceTexture, surface: Surface) :
    SurfaceReleaseListener(processor, null, texture, surface)
