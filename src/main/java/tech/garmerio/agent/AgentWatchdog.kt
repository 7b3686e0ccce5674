/*
 * Registers a unique periodic WorkManager job that runs CheckinWorker about every 15 minutes, only
 * while the device has a network connection.
 */
package tech.garmerio.agent

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Watchdog: schedules a periodic worker that starts the agent service. */
object AgentWatchdog {
    private const val NAME = "garmerio-agent-watchdog"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(CheckinWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-enqueued job with this name untouched, so repeated calls from
        // boot or the worker don't reset its schedule.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
