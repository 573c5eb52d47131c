/*
 * Declares the method result callback, a call carrying its arguments and a named event payload.
 */
package plugin

interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}

class MethodCall(val arguments: Any?)

class EventData(val name: String, val data: Any?)
