/*
 * Sends binder transactions and writes nullable Parcelables: ServiceProxy fires a one-way call and
 * recycles the parcel even if transact throws, so callers must not reuse it, and ParcelWriter
 * writes 1 before a value or a lone 0 for null.
 */
package binder

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

open class ServiceProxy(val remote: IBinder, val descriptor: String) {
    fun transactOneWay(parcel: Parcel, code: Int) {
        try {
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }
}

object ParcelWriter {
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }

    fun writeBinder(parcel: Parcel, binder: IBinder?) = parcel.writeStrongBinder(binder)
}
