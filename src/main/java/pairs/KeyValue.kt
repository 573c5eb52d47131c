/*
 * Names a pair of String and nullable value as KeyValue.
 */
package pairs

typealias KeyValue = Pair<String, Any?>
