/*
 * Runs MainActivity through AgentHost against a FleetServerStub on loopback that accepts the token
 * "tok-1" once, then checks the form, the entered settings that were saved, and the status line
 * after service cycles. Each test gets its own server, stopped after the test.
 */
package tech.garmerio.agent

import android.location.Location
import android.text.InputType
import android.location.LocationManager
import android.content.Context
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.FleetServerStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = FleetServerStub(listOf("tok-1")).start()

    @After fun stop() = server.stop()

    /**
     * On a fresh server the first enrollment is "enr-1" with asset tag TAG-0001, which the tests
     * below rely on.
     */
    private fun enrolled(): AgentHost = AgentHost().apply {
        type(server.url, "tok-1")
        tap("Save and enroll")
        grantRequested()
        runStartedService()
    }

    @Test fun noticeShowsWhatTheAppSends() {
        AgentHost().tap("What this app does")
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(text.contains("only when the server asks for it"))
    }

    @Test fun urlFieldTakesText() {
        val url = AgentHost().fields.first()
        assertEquals(InputType.TYPE_CLASS_TEXT, url.inputType and InputType.TYPE_MASK_CLASS)
    }

    @Test fun emptyUrlSavesNothing() {
        val host = AgentHost()
        host.type("  ", "tok-1")
        host.tap("Save and enroll")
        assertEquals("Enter the server URL.", host.status)
        // A blank URL is rejected before anything is saved, so the entered settings stay at their
        // defaults.
        assertEquals(Settings(), EncryptedStore(host.activity).enteredSettings())
    }

    @Test fun enrollingShowsTheAssetTag() {
        val host = enrolled()
        assertEquals("Enrolled as TAG-0001", host.status)
        // After enrolling, only the URL remains in the entered settings; the token is gone.
        assertEquals(Settings(serverUrl = server.url), EncryptedStore(host.activity).enteredSettings())
        assertTrue(server.devices.getValue("enr-1").lastReport!!.getJSONObject("inventory").has("ram_gb"))
    }

    @Test fun missingDeviceSendsItsLocation() {
        val host = enrolled()
        server.markMissing("enr-1")
        // This check-in is answered with missing set, so the status shows the device as lost; it
        // sent no location, since the flag was not yet set when it started.
        host.nextCycle()
        assertEquals("Enrolled as TAG-0001 — reported lost", host.status)
        val lm = host.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A fix must exist before the next cycle so the device has a location to send.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5; longitude = 13.4; time = System.currentTimeMillis()
        })
        host.nextCycle()
        assertEquals(52.5, server.devices.getValue("enr-1").lastLocation!!.getDouble("latitude"), 0.0)
    }

    @Test fun revokedCredentialAsksForANewToken() {
        val host = enrolled()
        server.revoke("enr-1")
        // The revoked credential makes the check-in fail with 401, which clears the credential and
        // sets the status to awaiting re-enrollment.
        host.nextCycle()
        assertTrue(host.status.startsWith("Waiting for a new enrollment token."))
    }
}
