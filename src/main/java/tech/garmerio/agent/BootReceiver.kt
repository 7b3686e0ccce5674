/*
 * On any broadcast it receives, starts the agent service and ensures the watchdog job is enqueued,
 * without checking the intent's action.
 */
package tech.garmerio.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the agent service and schedules the watchdog when a broadcast is received. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AgentService.start(context)
        AgentWatchdog.schedule(context)
    }
}
