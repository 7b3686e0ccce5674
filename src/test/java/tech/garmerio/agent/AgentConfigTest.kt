/*
 * Checks that AgentConfig.resolve takes each managed restriction over the entered setting field by
 * field, keeping the entered value where the managed one is blank or not set.
 */
package tech.garmerio.agent

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AgentConfigTest {
    @Test fun managedValuesOverrideEnteredOnesUnlessBlank() {
        // EncryptedStore needs an AndroidKeyStore provider, which Robolectric does not supply, so
        // it is registered before the store is built.
        AndroidKeyStoreStandIn.register()
        val app = RuntimeEnvironment.getApplication()
        val store = EncryptedStore(app)
        store.saveEnteredSettings(Settings("https://entered.test", "entered-token", "entered-mdm"))
        val rm = app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        shadowOf(rm).setApplicationRestrictions(Bundle().apply {
            putString("ServerUrl", "https://managed.test")
            // A blank managed token gives way to the entered one, and the absent MDM id keeps
            // "entered-mdm".
            putString("EnrollmentToken", " ")
        })
        assertEquals(Settings("https://managed.test", "entered-token", "entered-mdm"),
            AgentConfig.resolve(app, store))
    }
}
