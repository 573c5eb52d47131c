/*
 * Declares async transforms and result callbacks over CompletableFuture; FutureUtils.immediate
 * returns an already completed future, and CombinedFuture holds a completer.
 */
package futures

import completer.ResultCompleter
import concurrent.FutureResult

interface AsyncTransform { fun apply(input: Any?): FutureResult }

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onFailure(error: Throwable)
}

object FutureUtils {
    fun immediate(value: Any?): FutureResult = FutureResult.completedFuture(value)
}

class CombinedFuture {
    var completer: ResultCompleter? = null
}
