/*
 * Drives AgentService.cycle with in-memory fakes for the store, the device and the API, then
 * checks the saved State and the tokens and locations the fake API received. The fake store hands
 * out a copy on load and keeps whatever object is saved, so each cycle starts from the previous
 * cycle's saved result.
 */
package tech.garmerio.agent

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentCycleTest {
    private var state = State()
    private val store = object : StateStore {
        // A copy, so changes the cycle makes stay out of the kept state until save is called.
        override fun load() = state.copy()
        override fun save(state: State) { this@AgentCycleTest.state = state }
        override fun forgetToken() {}
    }
    private val device = object : DeviceSource {
        override fun serial() = "AND-1"
        override fun hostname() = "Maker Model"
        override fun os() = "Android 15"
        override fun osVersion() = "15"
        override fun inventory() = mapOf<String, Any>("cpu" to "arm64-v8a")
        override fun location() = mapOf<String, Any>("latitude" to 1.0)
    }
    private val enrolled = mutableListOf<String>()
    private val locations = mutableListOf<Map<String, Any?>?>()
    /**
     * Tests replace this to script check-in replies or throw; the default is a plain 60-second
     * reply.
     */
    private var answer: () -> CheckinResult = { CheckinResult("TAG-1", false, false, 60) }
    private val api = object : Api {
        override fun enroll(serverUrl: String, token: String, serial: String, hostname: String,
                            os: String, mdmDeviceId: String, agentVersion: String): EnrollResult {
            enrolled += token
            // Only "good" enrolls; any other token gets a rejected result whose reason is "token
            // expired".
            return if (token == "good") EnrollResult("active", "enr-1", "cred-1")
            else EnrollResult("rejected", "", "", "token expired")
        }
        override fun checkin(serverUrl: String, credential: String, osVersion: String, agentVersion: String,
                             inventory: Map<String, Any?>, location: Map<String, Any?>?): CheckinResult {
            locations += location
            return answer()
        }
    }
    private fun cycle(token: String = "good") =
        AgentService.cycle(api, store, device, Settings("http://fleet.test", token), "1.0")

    @Test fun revokedCredentialWaitsForANewTokenAndAUsedTokenIsNotSentAgain() {
        assertEquals("TAG-1", cycle().assetTag)
        answer = { throw ApiException(401, "invalid_credential", "revoked") }
        val s = cycle()
        assertEquals("awaiting_reenrollment", s.status)
        assertEquals("", s.credential)
        assertEquals("revoked", s.lastError)
        // Third cycle: the credential is empty, but the token's hash equals the saved
        // usedTokenHash, so nothing is enrolled, and without a credential there is no check-in
        // either.
        cycle()
        assertEquals(listOf("good"), enrolled)
    }

    @Test fun rejectedEnrollmentKeepsNoCredential() {
        val s = cycle("bad")
        assertEquals("token expired", s.lastError)
        assertEquals("", s.credential)
        // With no credential the cycle never checks in, so no location entry is recorded at all.
        assertEquals(listOf<Map<String, Any?>?>(), locations)
    }

    @Test fun locationIsSentOnlyWhenAskedOrMissing() {
        val answers = ArrayDeque(listOf(
            CheckinResult("TAG-1", false, false, 60), CheckinResult("TAG-1", false, true, 60),
            CheckinResult("TAG-1", true, false, 60), CheckinResult("TAG-1", false, false, 60),
            CheckinResult("TAG-1", false, false, 60)))
        answer = { answers.removeFirst() }
        repeat(5) { cycle() }
        // The flags a reply sets are used by the next cycle: cycles 1 and 2 start with both flags
        // false and send null; reply 2 sets one flag, so cycle 3 sends; reply 3 sets the other, so
        // cycle 4 sends; reply 4 clears both, so cycle 5 sends null.
        assertEquals(listOf(null, null, device.location(), device.location(), null), locations)
    }

    @Test fun failuresLandInLastError() {
        cycle()
        answer = { throw ApiException(403, "pending_approval", "") }
        // A 403 whose code is pending_approval sets that status rather than awaiting_reenrollment,
        // and the empty message makes lastError fall back to the code.
        assertEquals("pending_approval", cycle().status)
        assertEquals("pending_approval", state.lastError)
        answer = { throw IOException("timeout") }
        assertEquals("timeout", cycle().lastError)
    }
}
