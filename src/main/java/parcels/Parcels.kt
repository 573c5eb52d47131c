/*
 * Mirrors a scanned barcode as plain nested data: raw and display values, bytes, corner points and
 * one nullable field per payload kind, all defaulting to 0 or null so a caller sets only what it
 * has. StateChecks.checkState throws IllegalStateException with the given message when its
 * condition is false.
 */
package parcels

import android.graphics.Point

/**
 * Example builds one with only a raw value, four corner points and an email, leaving every other
 * field at its default.
 */
class BarcodeParcel(
    val format: Int = 0,
    val valueType: Int = 0,
    val rawValue: String? = null,
    val displayValue: String? = null,
    val rawBytes: ByteArray? = null,
    val cornerPoints: Array<Point>? = null,
    val email: Email? = null,
    val phone: Phone? = null,
    val sms: Sms? = null,
    val wifi: WiFi? = null,
    val url: UrlBookmark? = null,
    val geoPoint: GeoPoint? = null,
    val calendarEvent: CalendarEvent? = null,
    val contactInfo: ContactInfo? = null,
    val driverLicense: DriverLicense? = null
) {
    class Email(val type: Int, val address: String?, val subject: String?, val body: String?)
    class Phone(val number: String?, val type: Int)
    class Sms(val message: String?, val phoneNumber: String?)
    class WiFi(val ssid: String?, val password: String?, val encryptionType: Int)
    class UrlBookmark(val title: String?, val url: String?)
    class GeoPoint(val lat: Double, val lng: Double)
    /**
     * Keeps the date-time as its raw string, unparsed.
     */
    class CalendarDateTime(val rawValue: String?)
    class CalendarEvent(
        val summary: String?, val description: String?, val location: String?, val organizer: String?,
        val status: String?, val start: CalendarDateTime?, val end: CalendarDateTime?
    )
    class PersonName(
        val formattedName: String?, val pronunciation: String?, val prefix: String?, val first: String?,
        val middle: String?, val last: String?, val suffix: String?
    )
    /**
     * addressLines may be null, but its entries are non-null strings.
     */
    class Address(val type: Int, val addressLines: Array<String>?)
    /**
     * Each array may be null, and the phone, email and address arrays may also hold null entries,
     * so readers check both levels.
     */
    class ContactInfo(
        val name: PersonName?, val organization: String?, val title: String?, val phones: Array<Phone?>?,
        val emails: Array<Email?>?, val urls: Array<String>?, val addresses: Array<Address?>?
    )
    /**
     * Every field is a raw string, dates included, with no parsing.
     */
    class DriverLicense(
        val documentType: String?, val firstName: String?, val middleName: String?, val lastName: String?,
        val gender: String?, val addressStreet: String?, val addressCity: String?, val addressState: String?,
        val addressZip: String?, val licenseNumber: String?, val issueDate: String?, val birthDate: String?,
        val expiryDate: String?, val issuingCountry: String?
    )
}

object StateChecks {
    /**
     * Lazy message form: the message is only used when ok is false.
     */
    fun checkState(message: String, ok: Boolean) = check(ok) { message }
}
