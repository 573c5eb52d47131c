// Stand-in for the GL renderer (a renderer is not rebuilt here): it keeps its state and outputs and draws nothing.
package gl

import android.graphics.SurfaceTexture
import android.view.Surface

class GlRenderer {
    var initialized = false
    var glThread: Thread? = null
    val externalTextureId = 1
    val primaryTextureId = 2
    val secondaryTextureId = 3
    val outputs = HashSet<Surface>()
    var transformationInfo: Any? = null

    fun init() {
        glThread = Thread.currentThread()
        initialized = true
    }

    fun registerOutputSurface(surface: Surface) = outputs.add(surface)

    fun unregisterOutputSurface(surface: Surface) = outputs.remove(surface)

    fun draw(texture: SurfaceTexture) {}
}
