/*
 * Parcelable holding one string, written as a single nullable string.
 */
package model

import android.os.Parcel
import android.os.Parcelable

class RequestData(val value: String?) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(value)
    override fun describeContents() = 0
}
