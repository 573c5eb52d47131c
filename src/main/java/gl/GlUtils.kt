/*
 * State checks that throw IllegalStateException when the renderer's init flag, or the current
 * thread by identity, differs from what is expected.
 */
package gl

object GlUtils {
    fun checkInitState(actual: Boolean, expected: Boolean) =
        check(actual == expected) { "Renderer initialized is $actual, expected $expected" }

    fun checkGlThread(thread: Thread?) =
        check(thread === Thread.currentThread()) { "Not on the GL thread $thread" }
}
