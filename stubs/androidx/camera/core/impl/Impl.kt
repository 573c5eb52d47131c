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

/**
 * Declares configuration, tag, image reader and surface types under camera library names.
 * OptionsBundle looks each option up in its map, giving its value or priority and throwing
 * IllegalArgumentException for options it does not hold. Each DeferrableSurface construction
 * raises the shared TOTAL_COUNT and logs both counters.
 */
fun interface ValueCallback { fun onValue(value: Any?) }

interface Config {
    data class Option(val id: String)

    enum class OptionPriority { OPTIONAL, REQUIRED }

    fun retrieveOption(option: Option): Any?
    fun retrieveOption(option: Option, defaultValue: Any?): Any?
    fun containsOption(option: Option): Boolean
    fun listOptions(): Set<*>
    fun findOptions(matcher: ListenerBridge)
    fun retrieveOptionWithPriority(option: Option, priority: OptionPriority): Any?
    fun getPriorities(option: Option): Set<*>
    fun getOptionPriority(option: Option): OptionPriority
}

interface ReadableConfig : Config {
    fun getConfig(): Config

    companion object { val UNSET_OPTION = Config.Option("camerax.core.option") }
}

class OptionsBundle(private val options: Map<Config.Option, Pair<Config.OptionPriority, Any?>>) : Config {
    private fun entry(option: Config.Option) = options[option] ?: throw IllegalArgumentException("Option does not exist: $option")
    override fun retrieveOption(option: Config.Option) = entry(option).second
    override fun retrieveOption(option: Config.Option, defaultValue: Any?) = if (containsOption(option)) retrieveOption(option) else defaultValue
    override fun containsOption(option: Config.Option) = option in options
    override fun listOptions(): Set<*> = options.keys
    /**
     * Unlike CameraX, whose findOptions also takes an id prefix and visits only options whose ids
     * start with it, this stub takes only the matcher and passes it every key.
     */
    override fun findOptions(matcher: ListenerBridge) = options.keys.forEach(matcher::onValue)
    override fun retrieveOptionWithPriority(option: Config.Option, priority: Config.OptionPriority) =
        entry(option).takeIf { it.first == priority }?.second ?: throw IllegalArgumentException("Option $option has no $priority value")
    override fun getPriorities(option: Config.Option): Set<*> = options[option]?.let { setOf(it.first) } ?: emptySet<Config.OptionPriority>()
    override fun getOptionPriority(option: Config.Option) = entry(option).first

    companion object {
        private val EMPTY_BUNDLE = OptionsBundle(emptyMap())

        fun emptyBundle() = EMPTY_BUNDLE
    }
}

class ObservedValue(val value: Any?) {
    override fun toString() = "$value"
}

class TagBundle(val tags: Map<String, Any?>) {
    companion object {
        private val EMPTY_BUNDLE = TagBundle(emptyMap())

        fun emptyBundle() = EMPTY_BUNDLE
    }
}

data class Identifier(val value: Any)

interface ImageReaderProxy {
    fun getMaxImages(): Int
    fun getImageFormat(): Int
    fun acquireLatestImage(): CameraImage?
    fun acquireNextImage(): CameraImage?
    fun getWidth(): Int
    fun getHeight(): Int
    fun getSurface(): Surface?
    fun clearOnImageAvailableListener()
    fun setOnImageAvailableListener(listener: ValueCallback, executor: Executor)
    fun close()
}

class DeferrableSurface(@JvmField val terminationFuture: Future<*>) {
    @JvmField val lock = Any()
    @JvmField var useCount = 0
    @JvmField var closed = false

    init { logCounts(TOTAL_COUNT.incrementAndGet(), USED_COUNT.get(), "Surface created") }

    fun logCounts(total: Int, used: Int, tag: String) {
        Log.d("DeferrableSurface", "$tag[total_surfaces=$total, used_surfaces=$used](id=${hashCode()})")
    }

    companion object {
        @JvmField val TOTAL_COUNT = AtomicInteger()
        @JvmField val USED_COUNT = AtomicInteger()
    }
}
