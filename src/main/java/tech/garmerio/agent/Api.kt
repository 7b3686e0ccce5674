/*
 * Declares the agent's two server calls, enrollment and periodic check-in; implementations may
 * throw JSONException when a response can't be parsed.
 */
package tech.garmerio.agent

import org.json.JSONException

/** The agent's view of the server. */
interface Api {
    @Throws(JSONException::class)
    fun enroll(
        serverUrl: String, token: String, serial: String, hostname: String,
        os: String, mdmDeviceId: String, agentVersion: String,
    ): EnrollResult

    @Throws(JSONException::class)
    fun checkin(
        serverUrl: String, credential: String, osVersion: String, agentVersion: String,
        inventory: Map<String, Any?>, location: Map<String, Any?>?,
    ): CheckinResult
}
