/*
 * Every member delegates to DeviceIdProvider, so all of them return the same cached id. JvmName
 * gives getImei the JVM name imeiOf, so it does not clash with the getImei getter of the imei
 * property.
 */
package app.util

/** The device id under the other names its callers use (see DeviceIdProvider). */
object DeviceInfo {
    @JvmField val deviceIdProvider = app.util.DeviceIdProvider
    val DeviceIdProvider = app.util.DeviceIdProvider
    val IMEI: String get() = app.util.DeviceIdProvider.getImei()
    val imei: String get() = app.util.DeviceIdProvider.getImei()
    fun imei(): String = app.util.DeviceIdProvider.getImei()
    @JvmName("imeiOf") fun getImei(): String = app.util.DeviceIdProvider.getImei()
}
