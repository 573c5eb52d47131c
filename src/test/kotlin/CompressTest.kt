/*
 * Checks image compression end to end: each test builds a JPEG with jpeg, passes it with
 * positional arguments to CompressTask through compress, and reads the reply back through size,
 * its leading bytes or its EXIF. The arguments are, in order: source bytes, target width and
 * height, a value held at 90, an extra rotation, a flag that applies the source's EXIF
 * orientation, a format id, a flag that keeps metadata, and a sample size. Each test changes one
 * argument at a time from a 100x100, JPEG, no-rotation baseline.
 */
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import app.adapter.TaskRunner
import compressor.CompressPlugin
import imaging.CompressTask
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import plugin.MethodCall
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Real codecs: Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CompressTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 400x200 JPEG, with the given EXIF tags written into it. */
    private fun jpeg(vararg tags: Pair<String, String>): ByteArray {
        // Every call rewrites the same cache file. A file is needed because
        // ExifInterface.saveAttributes writes tags back through a path.
        val file = File(context.cacheDir, "source.jpg")
        // The bitmap is blank; only its 400x200 size and 2:1 aspect matter to the assertions.
        file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val exif = ExifInterface(file.path)
        tags.forEach { exif.setAttribute(it.first, it.second) }
        exif.saveAttributes()
        return file.readBytes()
    }

    /** Runs TaskRunner 23 on the arguments and gives the single reply. */
    private fun compress(vararg args: Any?): ByteArray? {
        val result = RecordingResult()
        TaskRunner(CompressTask(MethodCall(args.toList()), result), context, 23).run()
        // single() fails the test unless exactly one answer arrived. A null reply passes the cast
        // only if it came through success, because an error answer puts a String code at index 0.
        return result.answers.single()[0] as ByteArray?
    }

    /**
     * Throws on a null reply, so it is only used where a picture is expected.
     */
    private fun size(bytes: ByteArray?) =
        BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size).let { listOf(it.width, it.height) }

    /**
     * A 400x200 source fitted into 100x100 keeps its 2:1 aspect and lands at 100x50.
     */
    @Test fun scalesToFitTheTarget() = assertEquals(listOf(100, 50), size(compress(jpeg(), 100, 100, 90, 0, false, 0, false, 1)))

    /**
     * The same 100x50 result, turned by 90 in the fifth argument, becomes 50x100.
     */
    @Test fun extraRotationTurnsTheImage() = assertEquals(listOf(50, 100), size(compress(jpeg(), 100, 100, 90, 90, false, 0, false, 1)))

    /**
     * Orientation 6 is the EXIF value for a quarter turn. In the first call the swapped target
     * 300x100 fits the source at 200x100, and the turn makes it 100x200. In the second call the
     * swapped target 100x300 fits it at 100x50; the quarter turn plus the extra 90 make a half
     * turn, so it stays 100x50.
     */
    @Test fun exifRotationSwapsTheTargetAndAddsToTheExtraRotation() {
        val turned = jpeg(ExifInterface.TAG_ORIENTATION to "6")
        assertEquals(listOf(100, 200), size(compress(turned, 100, 300, 90, 0, true, 0, false, 1)))
        assertEquals(listOf(100, 50), size(compress(turned, 300, 100, 90, 90, true, 0, false, 1)))
    }

    @Test fun pngIdGivesPng() {
        val reply = compress(jpeg(), 100, 100, 90, 0, false, 1, false, 1)!!
        // The bytes 0x89 followed by 'P' open the PNG signature, so format id 1 switched the
        // encoder.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), reply.copyOf(2))
    }

    /**
     * Sample size 2 halves the source to 200x100 during decoding, and the large target does not
     * enlarge it back.
     */
    @Test fun sampleSizeDecodesSmaller() = assertEquals(listOf(200, 100), size(compress(jpeg(), 1000, 1000, 90, 0, false, 0, false, 2)))

    @Test fun keepMetadataCarriesTheExif() {
        // The same source is compressed twice, differing only in the keep-metadata flag.
        val reply = compress(jpeg(ExifInterface.TAG_MAKE to "Maker"), 100, 100, 90, 0, false, 0, true, 1)
        assertEquals("Maker", ExifInterface(ByteArrayInputStream(reply)).getAttribute(ExifInterface.TAG_MAKE))
        val plain = compress(jpeg(ExifInterface.TAG_MAKE to "Maker"), 100, 100, 90, 0, false, 0, false, 1)
        assertNull(ExifInterface(ByteArrayInputStream(plain)).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test fun unknownFormatRepliesNullAndLogsOnlyWhenAsked() {
        // showLog is static, so it is set back to false afterward to keep other tests quiet.
        CompressPlugin.showLog = false
        assertNull(compress(jpeg(), 100, 100, 90, 0, false, 99, false, 1))
        assertEquals(0, ShadowLog.getLogsForTag("CompressPlugin").size)
        CompressPlugin.showLog = true
        assertNull(compress(jpeg(), 100, 100, 90, 0, false, 99, false, 1))
        CompressPlugin.showLog = false
        // Exactly one log entry proves that the first call, made with logging off, wrote nothing.
        assertEquals("No support format.", ShadowLog.getLogsForTag("CompressPlugin").single().msg)
    }

    /**
     * Three bytes decode to no bitmap, and the task still answers once, with null.
     */
    @Test fun notAnImageRepliesNull() = assertNull(compress(byteArrayOf(1, 2, 3), 100, 100, 90, 0, true, 0, false, 1))
}
