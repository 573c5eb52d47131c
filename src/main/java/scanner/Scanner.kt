/*
 * Declares scanner failures, holders for the pending method result and the event sink, and
 * BarcodeSource, the read interface for one detected barcode. BarcodeSource returns each typed
 * payload as its own nullable value object, with contact info and calendar events as seven-slot
 * ValueRecords.
 */
package scanner

import android.graphics.Point
import android.graphics.Rect
import channels.EventOutput
import network.WifiValue
import plugin.MethodResult
import records.ValueRecord
import values.EmailValue
import values.GeoPointValue
import values.LabeledText
import values.LicenseInfo
import values.PhoneValue

class AlreadyStartedException : Exception()

class CameraException : Exception()

class NoCameraException : Exception()

class ScannerHandler {
    var pendingResult: MethodResult? = null
}

class ScannerStreamHandler {
    var sink: EventOutput? = null
}

interface BarcodeSource {
    fun rawValue(): String?
    fun displayValue(): String?
    fun rawBytes(): ByteArray?
    fun format(): Int
    fun valueType(): Int
    fun cornerPoints(): Array<Point>?
    fun boundingBox(): Rect?
    fun email(): EmailValue?
    fun phone(): PhoneValue?
    fun sms(): LabeledText?
    fun url(): LabeledText?
    fun wifi(): WifiValue?
    fun geoPoint(): GeoPointValue?
    fun driverLicense(): LicenseInfo?
    fun contactInfo(): ValueRecord?
    fun calendarEvent(): ValueRecord?
}
