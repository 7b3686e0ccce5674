/*
 * Checks that the boot broadcast starts AgentService, and that the unique periodic work
 * "garmerio-agent-watchdog" starts it again each time it runs and stays enqueued afterwards.
 */
package tech.garmerio.agent

import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStartedService takes the oldest start from Robolectric's queue, so the second call
     * checks a new start, not the one from boot.
     */
    private fun assertServiceStarted() =
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    @Test fun bootAndWatchdogStartTheService() {
        // With a synchronous executor the work runs inline when the test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertServiceStarted()

        val work = WorkManager.getInstance(app)
        val job = work.getWorkInfosForUniqueWork("garmerio-agent-watchdog").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            // Meeting the constraints and the period delay makes the periodic work run right away.
            setAllConstraintsMet(job.id)
            setPeriodDelayMet(job.id)
        }
        assertServiceStarted()
        // Periodic work goes back to ENQUEUED after a run, waiting for its next period.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfoById(job.id).get()!!.state)
    }
}
