/*
 * The app's start (see README): runs MainActivity in Robolectric as the app's host would, against
 * the stub fleet server on loopback unless -Durl names a server. Surefire runs it only when asked.
 */
package tech.garmerio.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.FleetServerStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val url = System.getProperty("url").orEmpty()
        val server = if (url.isEmpty()) FleetServerStub(listOf("enroll-me")).start() else null
        val host = AgentHost()
        host.type(url.ifEmpty { server!!.url }, System.getProperty("token") ?: "enroll-me")
        host.tap("Save and enroll")
        host.grantRequested()
        host.runStartedService()
        println("Status: ${host.status}")
        server?.devices?.values?.forEach { println("Stub server's record:\n$it") }

        val screen = host.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
        server?.stop()
    }
}
