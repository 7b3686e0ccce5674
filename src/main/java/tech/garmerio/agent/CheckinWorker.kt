/*
 * Each WorkManager run starts the agent service and reports success at once, without waiting for
 * or checking any check-in.
 */
package tech.garmerio.agent

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Watchdog worker: starts the agent service each time it runs.
 */
class CheckinWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        AgentService.start(applicationContext)
        return Result.success()
    }
}
