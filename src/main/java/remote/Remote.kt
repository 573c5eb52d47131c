package remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import binder.ServiceProxy
import tasks.TaskSource

typealias RemoteRequest = model.RequestData

class RemoteService(remote: IBinder, descriptor: String) : ServiceProxy(remote, descriptor)

fun interface RemoteClient { fun getService(): RemoteService }

interface RemoteApi

/** The callback binder handed to the remote side: its call completes the task. */
class RemoteCallback(val taskSource: TaskSource, val mode: Int) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Any transaction code completes the task with null; neither data nor reply is read.
        taskSource.task.setResult(null)
        // Returning true tells the binder that the call was handled.
        return true
    }
}
