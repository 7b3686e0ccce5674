/*
 * Declares the device facts an agent reports. location() may return null when no fix is available.
 */
package tech.garmerio.agent

/** Collects what the device reports about itself. */
interface DeviceSource {
    fun serial(): String
    fun hostname(): String
    fun os(): String
    fun osVersion(): String
    fun inventory(): Map<String, Any>
    fun location(): Map<String, Any>?
}
