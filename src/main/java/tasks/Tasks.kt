/*
 * A task counts as complete once setResult stores a value, null through finish; TaskSource owns
 * one task, which RemoteCallback completes on any transaction.
 */
package tasks

class SettableTask {
    var complete = false
    var result: Any? = null
        private set

    fun setResult(value: Any?) {
        result = value
        complete = true
    }

    fun finish() = setResult(null)
}

class TaskSource(val task: SettableTask = SettableTask())

interface TaskListener { fun onSuccess(result: Any?) }
