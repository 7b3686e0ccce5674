/*
 * Implements DeviceSource from Android system services. Identity and OS strings come from Build
 * constants and the stored device UID, and inventory reads storage, memory and boot time on each
 * call. location() returns a recent cached fix or else waits for one live fix. That fix is
 * delivered on the main looper while the caller blocks, so location() must run off the main thread
 * for the fix to arrive before the timeout.
 */
package tech.garmerio.agent

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Collects what an Android endpoint can report about itself. */
class DeviceInfo(private val context: Context, private val store: EncryptedStore) : DeviceSource {

    /**
     * Delegates to the store, so the value stays the same across calls once generated there.
     */
    override fun serial(): String = store.deviceUid()

    /**
     * trim() drops the edge space when MANUFACTURER or MODEL is empty.
     */
    override fun hostname(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    override fun os(): String = "Android ${Build.VERSION.RELEASE}"

    override fun osVersion(): String = Build.VERSION.RELEASE

    override fun inventory(): Map<String, Any> {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Sizes are in decimal gigabytes (10^9 bytes), and availableBytes counts only space usable
        // by apps.
        val totalGb = stat.totalBytes / 1_000_000_000.0
        val freeGb = stat.availableBytes / 1_000_000_000.0

        val mem = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
        val ramGb = mem.totalMem / 1_000_000_000.0

        // Subtracting time since boot from wall-clock now gives the boot instant. For example,
        // 1,000,000 ms now minus 400,000 ms elapsed gives 600,000 ms.
        val bootMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        return mapOf(
            "hostname" to hostname(),
            "os_version" to Build.VERSION.RELEASE,
            "cpu" to (Build.SUPPORTED_ABIS.firstOrNull() ?: Build.HARDWARE),
            "ram_gb" to round1(ramGb),
            "disk_total_gb" to round1(totalGb),
            "disk_free_gb" to round1(freeGb),
            "disk_encrypted" to true,
            "last_boot_at" to Instant.ofEpochMilli(bootMs).toString(),
        )
    }

    override fun location(): Map<String, Any>? {
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either permission is enough, and with neither no location is reported.
        if (!fine && !coarse) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Prefer a recent last-known fix.
        val cached = freshest(lm)

        // Otherwise request one fresh fix, bounded by a timeout.
        val l = cached ?: requestOnce(lm) ?: return null
        // recorded_at is the fix time, not the time of this call, so a cached fix keeps its older
        // timestamp.
        val out = mutableMapOf<String, Any>(
            "latitude" to l.latitude,
            "longitude" to l.longitude,
            "recorded_at" to Instant.ofEpochMilli(l.time).toString(),
        )
        // Accuracy is added only when the provider set one, so callers must treat accuracy_m as
        // optional.
        if (l.hasAccuracy()) out["accuracy_m"] = l.accuracy.toDouble()
        return out
    }

    /**
     * Permission is checked in location() before this runs, and the SecurityException catch covers
     * a revocation in between.
     */
    @SuppressLint("MissingPermission")
    private fun freshest(lm: LocationManager): Location? {
        return try {
            // Each provider is queried on its own and its failures are dropped. Only fixes under
            // 120,000 ms old count, and the newest wins: of fixes 30 s and 90 s old, the 30 s one
            // is returned.
            lm.allProviders
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .filter { System.currentTimeMillis() - it.time < 120_000 } // <2 min old
                .maxByOrNull { it.time }
        } catch (e: SecurityException) { null }
    }

    @SuppressLint("MissingPermission")
    private fun requestOnce(lm: LocationManager): Location? {
        // GPS wins when both providers are enabled, and with neither no fix is requested.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return null
        }
        // The latch blocks this thread until the main-looper callback stores a fix.
        val latch = CountDownLatch(1)
        var result: Location? = null
        val listener = object : LocationListener {
            override fun onLocationChanged(l: Location) { result = l; latch.countDown() }
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(p: String?, s: Int, e: android.os.Bundle?) {}
        }
        return try {
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // await gives up after 20 seconds even without a fix, leaving result null.
            latch.await(20, TimeUnit.SECONDS)
            result
        } catch (e: SecurityException) {
            null
        } finally {
            // Runs whether the wait succeeded, timed out or threw, so the listener is not left
            // registered.
            runCatching { lm.removeUpdates(listener) }
        }
    }

    /**
     * Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, then gives 12.3.
     */
    private fun round1(v: Double) = Math.round(v * 10) / 10.0
}
