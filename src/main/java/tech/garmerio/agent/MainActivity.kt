/*
 * Builds a single scrollable form in code that saves a server URL and enrollment token through
 * EncryptedStore, then walks the user through permission requests before starting the agent.
 * Saving starts a chain: foreground location (plus notifications on API 33+) is asked for first,
 * its result callback then asks for background location as a separate request, and any answer to
 * that second request ends in start(). start() launches AgentService, schedules AgentWatchdog and
 * redraws the status line. The status is also rebuilt from stored state on every resume, so it
 * picks up changes made while the screen was hidden.
 */
package tech.garmerio.agent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The single screen the user sees: server URL and enrollment token entry,
 * permission requests and the current enrollment status.
 */
class MainActivity : Activity() {

    private lateinit var store: EncryptedStore
    private lateinit var serverField: EditText
    private lateinit var tokenField: EditText
    private lateinit var status: TextView

    companion object {
        /**
         * Request codes let onRequestPermissionsResult tell the foreground step from the
         * background step of the chain.
         */
        private const val REQ_FOREGROUND = 1
        private const val REQ_BACKGROUND = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = EncryptedStore(this)

        // Converts 16 dp to pixels; at density 2.0 this gives 32 px, used for the outer padding
        // and the gap above the status line.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(title("Fleetwise Agent"))

        root.addView(label("Server URL"))
        serverField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = "https://app.fleetwise.example"
            // Only the server URL is filled back in; the token field always starts blank.
            setText(store.enteredSettings().serverUrl)
        }
        root.addView(serverField)

        root.addView(label("Enrollment token"))
        tokenField = EditText(this).apply {
            hint = "ste_..."
        }
        root.addView(tokenField)

        root.addView(Button(this).apply {
            text = "Save and enroll"
            setOnClickListener { saveAndEnroll() }
        })

        root.addView(Button(this).apply {
            text = "What this app does"
            setOnClickListener { showNotice() }
        })

        status = TextView(this).apply { setPadding(0, pad, 0, 0) }
        root.addView(status)

        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    private fun saveAndEnroll() {
        val url = serverField.text.toString().trim().removeSuffix("/")
        val token = tokenField.text.toString().trim()
        // An empty URL stops here, so nothing is saved and no permission is requested.
        if (url.isEmpty()) { status.text = "Enter the server URL."; return }
        // An empty token keeps the one already entered; the field is cleared
        // after saving.
        val previous = store.enteredSettings()
        // copy keeps every other stored field, such as mdmDeviceId, unchanged.
        store.saveEnteredSettings(previous.copy(
            serverUrl = url,
            enrollmentToken = token.ifEmpty { previous.enrollmentToken },
        ))
        tokenField.setText("")
        requestPermissionsThenStart()
    }

    private fun requestPermissionsThenStart() {
        val needed = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Notification permission is only requested at runtime from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed += Manifest.permission.POST_NOTIFICATIONS
        val missing = needed.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            // The answer arrives later in onRequestPermissionsResult with REQ_FOREGROUND.
            requestPermissions(missing.toTypedArray(), REQ_FOREGROUND)
        } else {
            requestBackgroundThenStart()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results are not checked, so a denial still moves the chain forward and start()
        // runs even without the permissions.
        if (requestCode == REQ_FOREGROUND) requestBackgroundThenStart() else start()
    }

    private fun requestBackgroundThenStart() {
        // Background location is requested as a separate grant, and only once
        // fine location has been granted.
        val canBackground = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Below API 29 there is no separate background grant to request, so the chain goes
        // straight to start().
        if (canBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQ_BACKGROUND)
        } else {
            start()
        }
    }

    private fun start() {
        AgentService.start(this)
        AgentWatchdog.schedule(this)
        refreshStatus()
    }

    private fun refreshStatus() {
        val s = store.load()
        // Any status not listed, including an empty one, is shown as not enrolled.
        val line = when (s.status) {
            "active" -> "Enrolled as ${s.assetTag}" +
                (if (s.reportedLost) " — reported lost" else "")
            "pending_approval" -> "Waiting for an administrator to approve this device."
            "awaiting_reenrollment" -> "Waiting for a new enrollment token."
            else -> "Not enrolled. Enter a token and tap Save and enroll."
        }
        // With status "active", asset tag "A12" and lastError "timeout", this shows "Enrolled as
        // A12" followed by a second line "Last issue: timeout".
        status.text = if (s.lastError.isEmpty()) line else "$line\nLast issue: ${s.lastError}"
    }

    private fun showNotice() {
        // If the asset is missing or cannot be read, the built-in sentence is shown instead.
        val text = runCatching {
            assets.open("DEVICE-NOTICE.txt").bufferedReader().use { it.readText() }
        }.getOrElse { "This app connects the device to its Fleetwise record." }
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton("Close", null)
            .show()
    }

    private fun title(t: String) = TextView(this).apply {
        text = t
        textSize = 22f
    }

    private fun label(t: String) = TextView(this).apply {
        text = t
        // Adds 12 dp of space above each label, converted to pixels the same way as the outer
        // padding.
        setPadding(0, (12 * resources.displayMetrics.density).toInt(), 0, 0)
    }
}
