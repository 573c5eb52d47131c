/*
 * Builds insertion-ordered maps from key-value pairs and lists from varargs.
 */
package collect

import pairs.KeyValue

object Maps {
    fun mapOf(vararg entries: KeyValue): Map<String, Any?> = linkedMapOf(*entries)
}

object Lists {
    fun listOf(vararg values: Any?) = values.toList()
}
