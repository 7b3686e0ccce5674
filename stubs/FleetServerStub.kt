/*
 * Stand-in for the fleet server, which can't be had here: a small JDK HTTP server on 127.0.0.1
 * serving the agent's enroll and check-in calls. It accepts the enrollment tokens it was started
 * with, each once, and keeps its devices in memory; whoever runs it approves, marks missing, asks
 * for a location, revokes, and reads what each device last reported.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class FleetServerStub(tokens: Collection<String>, private val requireApproval: Boolean = false) {
    class Device(val enrollmentId: String, val assetTag: String, val enrollment: JSONObject,
                 var credential: String, var approved: Boolean) {
        var missing = false
        var askLocation = false
        var lastReport: JSONObject? = null
        var lastLocation: JSONObject? = null
        override fun toString() = JSONObject().put("enrollment_id", enrollmentId).put("asset_tag", assetTag)
            .put("approved", approved).put("missing", missing).put("revoked", credential.isEmpty())
            .put("enrollment", enrollment).put("last_checkin", lastReport)
            .put("last_location", lastLocation).toString(2)
    }

    private val unusedTokens = ConcurrentHashMap.newKeySet<String>().apply { addAll(tokens) }
    val devices = ConcurrentHashMap<String, Device>()
    var nextCheckinSeconds = 900
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/agent/enroll") { ex -> answer(ex) { enroll(JSONObject(it)) } }
        http.createContext("/api/agent/checkin") { ex ->
            val credential = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            answer(ex) { checkin(credential, JSONObject(it)) }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    fun approve(enrollmentId: String) { devices.getValue(enrollmentId).approved = true }
    fun markMissing(enrollmentId: String, missing: Boolean = true) { devices.getValue(enrollmentId).missing = missing }
    fun askLocation(enrollmentId: String) { devices.getValue(enrollmentId).askLocation = true }
    fun revoke(enrollmentId: String) { devices.getValue(enrollmentId).credential = "" }

    private class Refused(val status: Int, val error: String, message: String) : Exception(message)

    private fun enroll(body: JSONObject): JSONObject {
        if (!unusedTokens.remove(body.optString("token")))
            throw Refused(401, "invalid_token", "The enrollment token is unknown or already used.")
        val n = devices.size + 1
        val id = "enr-$n"
        val d = Device(id, "TAG-%04d".format(n), body, newCredential(), !requireApproval)
        devices[id] = d
        return JSONObject().put("status", if (d.approved) "active" else "pending_approval")
            .put("enrollment_id", id).put("credential", d.credential)
    }

    private fun checkin(credential: String, body: JSONObject): JSONObject {
        val d = devices.values.firstOrNull { credential.isNotEmpty() && it.credential == credential }
            ?: throw Refused(401, "invalid_credential", "The device credential is unknown or revoked.")
        if (!d.approved) throw Refused(403, "pending_approval", "The device awaits approval.")
        d.lastReport = body
        body.optJSONObject("location")?.let { d.lastLocation = it; d.askLocation = false }
        return JSONObject().put("asset_tag", d.assetTag).put("missing", d.missing)
            .put("collect_location", d.askLocation).put("next_checkin_seconds", nextCheckinSeconds)
    }

    private fun newCredential(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    private fun answer(ex: HttpExchange, handle: (String) -> JSONObject) {
        val (status, out) = try {
            200 to handle(ex.requestBody.bufferedReader().readText())
        } catch (e: Refused) {
            e.status to JSONObject().put("error", e.error).put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad_request").put("message", e.toString())
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
