/*
 * The agent itself: a foreground service that runs one cycle on each start, enrolling when it holds
 * no credential for the resolved server and checking in whenever it holds one, then runs the next
 * cycle after the server's next_checkin_seconds (15 minutes when none is given).
 */
package tech.garmerio.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import kotlin.concurrent.thread
import org.json.JSONException

class AgentService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every cycle posts this runnable again, and startCycle first removes any pending post, so a
     * service start during the wait replaces the timer instead of adding a second one.
     */
    private val next = Runnable { startCycle() }

    companion object {
        private const val CHANNEL = "agent"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AgentService::class.java))
        }

        /** One enroll and check-in pass; every outcome lands in the saved State. */
        fun cycle(api: Api, store: StateStore, device: DeviceSource, settings: Settings,
                  agentVersion: String): State {
            val state = store.load()
            // A blank server URL ends the cycle with no call and no save.
            if (settings.serverUrl.isEmpty()) return state
            try {
                // Only the hash of a token that enrolled is kept, so a credential that a 401 or
                // 403 later clears does not lead to the same token being sent again.
                val tokenHash = sha256(settings.enrollmentToken)
                // Enrolls when there is no credential or the resolved server URL is no longer the
                // one the credential was issued for, for example after a managed URL changes.
                if ((state.credential.isEmpty() || state.serverUrl != settings.serverUrl) &&
                    settings.enrollmentToken.isNotEmpty() && tokenHash != state.usedTokenHash) {
                    val r = api.enroll(settings.serverUrl, settings.enrollmentToken, device.serial(),
                        device.hostname(), device.os(), settings.mdmDeviceId, agentVersion)
                    if (r.status == "active" || r.status == "pending_approval") {
                        state.serverUrl = settings.serverUrl
                        state.enrollmentId = r.enrollmentId
                        state.credential = r.credential
                        state.status = r.status
                        state.usedTokenHash = tokenHash
                        store.forgetToken()
                    } else {
                        // Any other status keeps the old credential and leaves usedTokenHash
                        // unset, so the same token is tried again next cycle.
                        state.lastError = r.reason
                    }
                }
                // Runs in the same cycle right after a successful enrollment, so a
                // pending_approval enrollment usually ends in the 403 handled below.
                if (state.credential.isNotEmpty()) {
                    // The flags come from the previous check-in, so a server's request for a
                    // location is answered one cycle later.
                    val location = if (state.locationAsked || state.reportedLost) device.location() else null
                    val r = api.checkin(state.serverUrl, state.credential, device.osVersion(),
                        agentVersion, device.inventory(), location)
                    // Any check-in that succeeds sets the status to active, even if enrollment
                    // said pending_approval.
                    state.status = "active"
                    state.assetTag = r.assetTag
                    state.reportedLost = r.missing
                    state.locationAsked = r.collectLocation
                    state.nextCheckinSec = r.nextCheckinSeconds
                    state.lastCheckinAt = Instant.now().toString()
                    state.lastError = ""
                }
            } catch (e: ApiException) {
                // The code is checked before the HTTP status, so a 403 pending_approval keeps the
                // credential, while a 401 invalid_credential clears it.
                if (e.code == "pending_approval") {
                    state.status = "pending_approval"
                } else if (e.status == 401 || e.status == 403) {
                    state.credential = ""
                    state.status = "awaiting_reenrollment"
                }
                // An empty message falls back to the code, as in a 403 pending_approval with ""
                // giving lastError "pending_approval".
                state.lastError = e.message.orEmpty().ifEmpty { e.code }
            } catch (e: IOException) {
                // Network and parse failures keep the credential and status and only record the
                // error; any other exception leaves the cycle without saving.
                state.lastError = e.message ?: e.toString()
            } catch (e: JSONException) {
                state.lastError = e.message ?: e.toString()
            }
            store.save(state)
            return state
        }

        /**
         * Gives 64 lowercase hex characters.
         */
        private fun sha256(s: String) = MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        // A service started with startForegroundService has to call startForeground promptly, so
        // this comes before the cycle.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build())
        startCycle()
        // START_STICKY has the system restart the service after killing it, and that restart runs
        // a new cycle.
        return START_STICKY
    }

    private fun startCycle() {
        handler.removeCallbacks(next)
        // The network calls run off the main thread; only the reschedule goes back through the
        // main-looper handler.
        thread {
            val store = EncryptedStore(this)
            val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
            // Store, settings and device source are built anew each cycle, so entered or managed
            // changes apply on the next cycle.
            val s = cycle(ApiClient(), store, DeviceInfo(this, store), AgentConfig.resolve(this, store), version)
            // A missing or non-positive interval waits 900 seconds; a server answer of 60 gives a
            // delay of 60000 ms.
            val delay = if (s.nextCheckinSec > 0) s.nextCheckinSec else 15 * 60
            handler.postDelayed(next, delay * 1000L)
        }
    }

    /**
     * Returns null, so nothing can bind to this service; it runs only through starts.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
