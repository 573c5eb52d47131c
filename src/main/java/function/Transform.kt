/*
 * Function type mapping any value to any value.
 */
package function

fun interface Transform { fun transform(input: Any?): Any? }
