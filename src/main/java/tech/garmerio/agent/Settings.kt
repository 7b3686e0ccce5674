/*
 * Holds the server URL, enrollment token and device id the user entered.
 */
package tech.garmerio.agent

data class Settings(
    val serverUrl: String = "",
    val enrollmentToken: String = "",
    val mdmDeviceId: String = "",
)
