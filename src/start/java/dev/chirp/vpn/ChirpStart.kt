/*
 * The start: runs the app in Robolectric, its host here (mvn -q -Pstart test). It launches
 * MainActivity and does the host's part that Android does on a phone: it answers the VPN consent,
 * starts ChirpVpnService for the intents the app sends and runs the main looper. The location it
 * adds points at a listener on this machine. It taps the orb once, as a user would, then saves a
 * screenshot to target/chirp-start.png and prints the texts on screen.
 */
package dev.chirp.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ChirpStart {
    private var service: ServiceController<ChirpVpnService>? = null

    @Test
    fun start() {
        val exit = ServerSocket(0)
        Thread { runCatching { while (true) exit.accept() } }.apply { isDaemon = true }.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        val app = activity.application
        ChirpStore(app).apply {
            mergeServers(listOf(ExitServer(id = "local", name = "🇫🇮 This machine", directAddress = "127.0.0.1:${exit.localPort}", psk = "local")))
            selectedLocation = "local"
        }
        controller.setup()
        activity.orb.onOrbTap?.invoke()
        val end = System.currentTimeMillis() + 4000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
            generateSequence { shadowOf(app).nextStartedService }.forEach { deliver(it) }
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/chirp-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        printTexts(root)
        controller.pause().stop().destroy()
        exit.close()
    }

    /** Delivers a started-service intent as Android would, creating the service again after it stopped. */
    private fun deliver(intent: android.content.Intent) {
        val current = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
        service = (current ?: Robolectric.buildService(ChirpVpnService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
