/*
 * Names ScannerStreamHandler as StreamState.
 */
package streaming

typealias StreamState = scanner.ScannerStreamHandler
