/*
 * Exposes image metadata details, and answers a compress call by passing the result bytes to its
 * MethodResult.
 */
package imaging

import meta.ImageMetadata
import plugin.MethodCall
import plugin.MethodResult

class ImageDetails(val metadata: ImageMetadata) {
    fun details() = metadata.details
}

class CompressTask(val call: MethodCall, val result: MethodResult) {
    fun reply(bytes: ByteArray?) = result.success(bytes)
}
