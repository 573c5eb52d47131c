/*
 * Seven-slot value holder compared by value.
 */
package records

data class ValueRecord(
    val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val fifth: Any?, val sixth: Any?, val seventh: Any?
)
