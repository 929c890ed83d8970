/*
 * The app's start under Robolectric (the README's start command): plays the host's part only.
 * Starts MainActivity, hands each service the app starts to that service (Robolectric only records
 * the start), waits past the splash, opens each tab and saves a PNG of each screen under target/.
 */
package com.dev.broadcaststudio

import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")   // a phone-sized screen
class StudioLauncher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val services = HashMap<String, ServiceController<out Service>>()

    /** Robolectric records service starts; hand each recorded intent to its (one) service instance. */
    private fun runStartedServices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            val running = services[name]
            @Suppress("UNCHECKED_CAST")
            if (running == null) services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
            else running.get().onStartCommand(intent, 0, services.size + 1)
        }
    }

    private fun shoot(name: String): File {
        compose.waitForIdle()
        runStartedServices()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screen-$name.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START wrote $out")
        return out
    }

    @Test fun start() {
        compose.mainClock.advanceTimeBy(2_000)
        for (tab in listOf("Studio", "Library", "Mixer", "Settings")) {
            compose.onNodeWithText(tab).performClick()
            assertTrue(shoot(tab.lowercase()).length() > 0)
        }
    }
}
