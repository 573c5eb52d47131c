/*
 * Holds an image's source, its tag bundle and a details value.
 */
package meta

import androidx.camera.core.impl.TagBundle

class ImageMetadata(val source: Any?, val tags: TagBundle, val details: Any?)
