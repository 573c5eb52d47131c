package meta

import androidx.camera.core.impl.w0_2

class ImageMetadata(val source: Any?, val tags: w0_2, val details: Any?)
