/*
 * Single-method callback that accepts one value of type T.
 */
package functional

fun interface Consumer<T> { fun accept(value: T) }
