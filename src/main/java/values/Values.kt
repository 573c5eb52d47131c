/*
 * Value objects for decoded barcode payloads with data-class equality and copy. AddressValue's
 * generated equals compares its addressLines array by identity, not content, so two addresses with
 * equal lines are unequal.
 */
package values

data class AddressValue(val type: Int, val addressLines: Array<String>?)

data class EmailValue(val type: Int, val address: String?, val subject: String?, val body: String?)

data class GeoPointValue(val lat: Double, val lng: Double)

data class LabeledText(val text: String?, val label: String?, val flag: Boolean)

data class PhoneValue(val number: String?, val type: Int)

data class LicenseInfo(
    val documentType: String?, val firstName: String?, val middleName: String?, val lastName: String?,
    val gender: String?, val addressStreet: String?, val addressCity: String?, val addressState: String?,
    val addressZip: String?, val licenseNumber: String?, val issueDate: String?, val birthDate: String?,
    val expiryDate: String?, val issuingCountry: String?
)
