package formats

import android.graphics.Bitmap
import encoders.FormatHandler

/** Format ids are the ordinals of the platform's Bitmap.CompressFormat: 0 JPEG, 1 PNG, 2 WEBP, ... */
object FormatRegistry {
    /**
     * Keyed by ordinal, so an id outside the enum finds no handler.
     */
    val handlers: Map<Int, FormatHandler> = Bitmap.CompressFormat.values().associate { it.ordinal to FormatHandler(it) }
}
