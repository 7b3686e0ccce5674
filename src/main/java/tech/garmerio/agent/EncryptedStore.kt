/*
 * Keeps agent state, entered enrollment settings and a device UID in one encrypted preferences
 * file. State is stored as a single JSON string under one key, so load and save must list the same
 * fields. Settings and the UID use separate keys. forgetToken clears only the entered token and
 * leaves the other settings in place.
 */
package tech.garmerio.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/** Persists agent state behind the Android Keystore (EncryptedSharedPreferences). */
class EncryptedStore(context: Context) : StateStore {

    /**
     * Key names are encrypted deterministically (SIV) so lookups by name still work, while values
     * use GCM under a Keystore-held master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "garmerio-agent",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun load(): State {
        // With nothing saved yet, a default State is returned.
        val raw = prefs.getString("state", null) ?: return State()
        val j = JSONObject(raw)
        // Missing fields read as empty strings, false or 0, except status, which defaults to
        // not_enrolled.
        return State(
            serverUrl = j.optString("serverUrl"),
            enrollmentId = j.optString("enrollmentId"),
            credential = j.optString("credential"),
            status = j.optString("status", "not_enrolled"),
            usedTokenHash = j.optString("usedTokenHash"),
            assetTag = j.optString("assetTag"),
            locationAsked = j.optBoolean("locationAsked"),
            reportedLost = j.optBoolean("reportedLost"),
            nextCheckinSec = j.optInt("nextCheckinSec"),
            lastError = j.optString("lastError"),
            lastCheckinAt = j.optString("lastCheckinAt"),
        )
    }

    override fun save(state: State) {
        val j = JSONObject()
            .put("serverUrl", state.serverUrl)
            .put("enrollmentId", state.enrollmentId)
            .put("credential", state.credential)
            .put("status", state.status)
            .put("usedTokenHash", state.usedTokenHash)
            .put("assetTag", state.assetTag)
            .put("locationAsked", state.locationAsked)
            .put("reportedLost", state.reportedLost)
            .put("nextCheckinSec", state.nextCheckinSec)
            .put("lastError", state.lastError)
            .put("lastCheckinAt", state.lastCheckinAt)
        // apply() writes to disk asynchronously, while later reads through prefs see the change at
        // once.
        prefs.edit().putString("state", j.toString()).apply()
    }

    override fun forgetToken() {
        val s = enteredSettings()
        // Writes only when a token exists, so an empty token causes no edit.
        if (s.enrollmentToken.isNotEmpty()) saveEnteredSettings(s.copy(enrollmentToken = ""))
    }

    // ----- Entered enrollment settings -----

    fun enteredSettings(): Settings = Settings(
        serverUrl = prefs.getString("set_server", "") ?: "",
        enrollmentToken = prefs.getString("set_token", "") ?: "",
        mdmDeviceId = prefs.getString("set_mdm", "") ?: "",
    )

    /**
     * All three keys are overwritten together in one edit.
     */
    fun saveEnteredSettings(s: Settings) {
        prefs.edit()
            .putString("set_server", s.serverUrl)
            .putString("set_token", s.enrollmentToken)
            .putString("set_mdm", s.mdmDeviceId)
            .apply()
    }

    /** A stable device identifier, generated once and then stored. */
    fun deviceUid(): String {
        // Returns the stored UID if there is one, so only the first call generates it.
        prefs.getString("device_uid", null)?.let { return it }
        // The first 13 characters of a UUID are 8 hex digits, a hyphen and 4 more. They are
        // uppercased with the ROOT locale so the result does not depend on the device language.
        val uid = "AND-" + UUID.randomUUID().toString().substring(0, 13).uppercase(Locale.ROOT)
        prefs.edit().putString("device_uid", uid).apply()
        return uid
    }
}
