/*
 * On a close event, closes the output, then drops it from the processor's map and unregisters its
 * surface from the renderer only if it was registered.
 */
package callbacks

import app.adapter.OutputEvent
import functional.Consumer
import processing.SurfaceOutput
import processing.SurfaceProcessor

class OutputCloseAction(val processor: SurfaceProcessor, val output: SurfaceOutput, val mode: Int) : Consumer<OutputEvent> {
    override fun accept(value: OutputEvent) {
        output.close()
        processor.outputSurfaces.remove(output)?.let { processor.renderer.unregisterOutputSurface(it) }
    }
}
