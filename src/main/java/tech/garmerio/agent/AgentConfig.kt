/*
 * Builds the agent's Settings by taking each of three values from the app's managed restrictions
 * bundle, falling back to the settings stored in EncryptedStore.
 */
package tech.garmerio.agent

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

/**
 * Resolves agent settings with the managed config taking precedence over
 * the settings entered in the app. Managed-config keys:
 *   ServerUrl, EnrollmentToken, MdmDeviceId.
 */
object AgentConfig {
    fun resolve(context: Context, store: EncryptedStore): Settings {
        val entered = store.enteredSettings()
        val restrictions = context.getSystemService(Context.RESTRICTIONS_SERVICE) as? RestrictionsManager
        val managed: Bundle? = restrictions?.applicationRestrictions

        // A blank managed value counts as unset, so an empty managed field never hides a stored
        // value; with no RestrictionsManager, every value comes from the fallback.
        fun managed(key: String, fallback: String): String {
            val v = managed?.getString(key)
            return if (!v.isNullOrBlank()) v else fallback
        }

        return Settings(
            serverUrl = managed("ServerUrl", entered.serverUrl),
            enrollmentToken = managed("EnrollmentToken", entered.enrollmentToken),
            mdmDeviceId = managed("MdmDeviceId", entered.mdmDeviceId),
        )
    }
}
