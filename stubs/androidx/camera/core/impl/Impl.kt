// Stand-in for the camera library's config, surface and image reader types (not served here),
// under the names the project's code uses; only the members it calls.
package androidx.camera.core.impl

import android.util.Log
import android.view.Surface
import app.adapter.CameraImage
import app.adapter.ListenerBridge
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

fun interface T_2 { fun a(value: Any?) }

data class c_2(val id: String)

enum class G_2 { OPTIONAL, REQUIRED }

interface H_2 {
    fun f(option: c_2): Any?
    fun t0(option: c_2, defaultValue: Any?): Any?
    fun r(option: c_2): Boolean
    fun q(): Set<*>
    fun n(matcher: ListenerBridge)
    fun H(option: c_2, priority: G_2): Any?
    fun N(option: c_2): Set<*>
    fun r0(option: c_2): G_2
}

interface r_2 : H_2 {
    fun b0(): H_2

    companion object { val j = c_2("camerax.core.option") }
}

class b0_2(private val options: Map<c_2, Pair<G_2, Any?>>) : H_2 {
    private fun entry(option: c_2) = options[option] ?: throw IllegalArgumentException("Option does not exist: $option")
    override fun f(option: c_2) = entry(option).second
    override fun t0(option: c_2, defaultValue: Any?) = if (r(option)) f(option) else defaultValue
    override fun r(option: c_2) = option in options
    override fun q(): Set<*> = options.keys
    override fun n(matcher: ListenerBridge) = options.keys.forEach(matcher::a)
    override fun H(option: c_2, priority: G_2) =
        entry(option).takeIf { it.first == priority }?.second ?: throw IllegalArgumentException("Option $option has no $priority value")
    override fun N(option: c_2): Set<*> = options[option]?.let { setOf(it.first) } ?: emptySet<G_2>()
    override fun r0(option: c_2) = entry(option).first

    companion object { val N = b0_2(emptyMap()) }
}

class w_2(val value: Any?) {
    override fun toString() = "$value"
}

class w0_2(val tags: Map<String, Any?>) {
    companion object { val b = w0_2(emptyMap()) }
}

data class d(val value: Any)

interface U_2 {
    fun Q(): Int
    fun W(): Int
    fun acquireLatestImage(): CameraImage?
    fun g0(): CameraImage?
    fun getWidth(): Int
    fun getHeight(): Int
    fun getSurface(): Surface?
    fun p0()
    fun q0(listener: T_2, executor: Executor)
    fun close()
}

class DeferrableSurface(@JvmField val e: Future<*>) {
    @JvmField val a = Any()
    @JvmField var b = 0
    @JvmField var c = false

    init { e(n.incrementAndGet(), m.get(), "Surface created") }

    fun e(total: Int, used: Int, tag: String) {
        Log.d("DeferrableSurface", "$tag[total_surfaces=$total, used_surfaces=$used](id=${hashCode()})")
    }

    companion object {
        @JvmField val n = AtomicInteger()
        @JvmField val m = AtomicInteger()
    }
}
