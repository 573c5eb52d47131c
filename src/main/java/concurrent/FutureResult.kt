/*
 * Names a CompletableFuture of any value as FutureResult.
 */
package concurrent

typealias FutureResult = java.util.concurrent.CompletableFuture<Any?>
