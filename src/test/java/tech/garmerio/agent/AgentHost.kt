package tech.garmerio.agent

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

/** Does the host's part for tests and the start: launches the screen, taps, grants, runs the service. */
class AgentHost {
    init {
        AndroidKeyStoreStandIn.register()
        // The Android runtime creates the manifest's providers, WorkManager's initializer among them.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = screen.get()
    private val form get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    private val views get() = (0 until form.childCount).map { form.getChildAt(it) }
    val status: String get() = (views.last() as TextView).text.toString()

    val fields get() = views.filterIsInstance<EditText>()

    fun type(url: String, token: String) {
        val (server, tokenField) = fields
        server.setText(url)
        tokenField.setText(token)
    }

    fun tap(label: String) = views.filterIsInstance<Button>().single { it.text == label }.performClick()

    /** Grants each permission that the screen asks for and answers its request, until it asks no more. */
    fun grantRequested() {
        var request = shadowOf(activity).lastRequestedPermission
        var answered: Any? = null
        while (request != null && request !== answered) {
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            answered = request
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size))
            request = shadowOf(activity).lastRequestedPermission
        }
    }

    /** Runs the service that was last started until its cycle is done. */
    fun runStartedService() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val before = cycleThreads()
        Robolectric.buildService(AgentService::class.java, intent).create().startCommand(0, 1)
        awaitCycle(before)
    }

    /** Lets the clock run 15 minutes, to the service's next cycle, as its schedule would. */
    fun nextCycle() {
        val before = cycleThreads()
        looper.idleFor(Duration.ofMinutes(15))
        awaitCycle(before)
    }

    private val looper = shadowOf(Looper.getMainLooper())

    private fun cycleThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.toSet()

    /** Keeps the main looper going, which delivers location fixes, until the cycle's thread ends. */
    private fun awaitCycle(before: Set<Thread>) {
        val cycle = cycleThreads() - before
        while (cycle.any { it.isAlive }) { looper.idle(); Thread.sleep(20) }
        screen.pause().resume()
    }
}
