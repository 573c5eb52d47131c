/*
 * Re-encodes image bytes into one Bitmap.CompressFormat. compress decodes with subsampling,
 * shrinks to fit the target box, rotates and writes the result; for JPEG with metadata kept, it
 * goes through a temp file in the cache dir so ExifInterface can copy selected tags from the
 * source bytes before the file is streamed out.
 */
package encoders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream

class FormatHandler(val format: Bitmap.CompressFormat) {
    /** Decodes at the sample size, scales down to fit the target keeping the aspect ratio, rotates and encodes. */
    fun compress(
        context: Context?, bytes: ByteArray, output: OutputStream, width: Int, height: Int, quality: Int,
        rotation: Int, keepMetadata: Boolean, sampleSize: Int
    ) {
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw IllegalArgumentException("Not an image")
        // The scale is capped at 1, so images are never enlarged; a 4000x3000 decode into a
        // 1000x1000 box gives min(1, 0.25, 0.333) = 0.25, i.e. 1000x750.
        val scale = minOf(1f, width.toFloat() / source.width, height.toFloat() / source.height)
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // Other formats, or dropped metadata, write directly; a context is needed only on the
        // JPEG-with-metadata path below.
        if (!keepMetadata || format != Bitmap.CompressFormat.JPEG) {
            bitmap.compress(format, quality, output)
            return
        }
        // ExifInterface saves attributes to a file, so the JPEG must be written to disk before
        // tags can be added.
        val file = File.createTempFile("compress", ".jpg", context!!.cacheDir)
        try {
            file.outputStream().use { bitmap.compress(format, quality, it) }
            val from = ExifInterface(ByteArrayInputStream(bytes))
            val to = ExifInterface(file.path)
            for (tag in KEPT_TAGS) from.getAttribute(tag)?.let { to.setAttribute(tag, it) }
            to.saveAttributes()
            file.inputStream().use { it.copyTo(output) }
        } finally {
            // Deleted even when encoding, tagging or copying throws.
            file.delete()
        }
    }

    companion object {
        private val KEPT_TAGS = arrayOf(
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF
        )
    }
}
