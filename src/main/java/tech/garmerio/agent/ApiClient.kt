/*
 * Implements Api by sending each call as a JSON POST through one helper and mapping response
 * fields into EnrollResult or CheckinResult. Enrollment sends no Authorization header, while
 * check-in sends the credential as a bearer token. The helper returns parsed JSON for success
 * codes and throws ApiException otherwise.
 */
package tech.garmerio.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/** Enrollment + check-in over HTTP. Stateless — credential/token passed in. */
class ApiClient : Api {
    @Throws(JSONException::class)
    override fun enroll(serverUrl: String, token: String, serial: String, hostname: String,
               os: String, mdmDeviceId: String, agentVersion: String): EnrollResult {
        val body = JSONObject()
            .put("token", token).put("serial", serial).put("hostname", hostname)
            .put("os", os).put("agent_version", agentVersion)
        // mdm_device_id is left out of the body when empty rather than sent as an empty string.
        if (mdmDeviceId.isNotEmpty()) body.put("mdm_device_id", mdmDeviceId)
        val j = post(serverUrl, "/api/agent/enroll", bearer = null, body)
        return EnrollResult(j.optString("status"), j.optString("enrollment_id"),
            j.optString("credential"), j.optString("reason"))
    }

    @Throws(JSONException::class)
    override fun checkin(serverUrl: String, credential: String, osVersion: String, agentVersion: String,
                inventory: Map<String, Any?>, location: Map<String, Any?>?): CheckinResult {
        val body = JSONObject()
            .put("os_version", osVersion).put("agent_version", agentVersion)
            .put("inventory", JSONObject(inventory))
        // A null location leaves the key out, while inventory is always sent.
        if (location != null) body.put("location", JSONObject(location))
        val j = post(serverUrl, "/api/agent/checkin", bearer = credential, body)
        return CheckinResult(
            assetTag = j.optString("asset_tag"),
            missing = j.optBoolean("missing"),
            collectLocation = j.optBoolean("collect_location"),
            nextCheckinSeconds = j.optInt("next_checkin_seconds"),
        )
    }

    private fun post(serverUrl: String, path: String, bearer: String?, body: JSONObject): JSONObject {
        // Trailing slashes are trimmed so a base URL ending in '/' still gives a single slash
        // before the path.
        val url = URL(serverUrl.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (!bearer.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream may be null, which the next line turns into empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // An empty success body becomes an empty JSONObject, so the callers' opt lookups yield
            // empty strings, false and 0; malformed text throws JSONException.
            if (code < 300) return if (text.isEmpty()) JSONObject() else JSONObject(text)
            // A non-JSON error body is tolerated: the code falls back to http_error and the
            // message to empty.
            val err = runCatching { JSONObject(text) }.getOrNull()
            throw ApiException(code, err?.optString("error").orEmpty().ifEmpty { "http_error" },
                err?.optString("message").orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}
