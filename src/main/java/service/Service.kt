/*
 * Service proxy stub and the client that returns it.
 */
package service

import android.os.IBinder
import binder.ServiceProxy

class ServiceStub(remote: IBinder, descriptor: String) : ServiceProxy(remote, descriptor)

fun interface ServiceClient { fun getService(): ServiceStub }
