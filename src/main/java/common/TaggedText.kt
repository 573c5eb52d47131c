/*
 * Pairs an optional text with an integer tag, compared by value.
 */
package common

data class TaggedText(val text: String?, val tag: Int)
