package android.media

import java.nio.ByteBuffer

/** A plane handed in by a test; Image.Plane can only be extended from its own package. */
class TestPlane(private val strides: Int, private val bytes: ByteBuffer) : Image.Plane() {
    /**
     * Row stride is eight pixel strides: a pixel stride of 2 gives 16 bytes per row.
     */
    override fun getRowStride() = strides * 8
    override fun getPixelStride() = strides
    override fun getBuffer() = bytes
}
