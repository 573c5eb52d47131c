/*
 * Names java.lang.Runnable as Action, a task with no input or result.
 */
package runners

typealias Action = Runnable
