/*
 * Names the MethodResult callback as ScannerResult.
 */
package reporting

typealias ScannerResult = plugin.MethodResult
