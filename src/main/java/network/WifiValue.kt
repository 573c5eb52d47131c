/*
 * Wi-Fi network value: SSID, password and encryption type.
 */
package network

data class WifiValue(val ssid: String?, val password: String?, val encryptionType: Int)
