/*
 * The Studio screen opens with its resources (logo, skip icons) and GO LIVE sends the START intent
 * to BroadcastService while the pill turns to CONNECTING; on air against a stand-in Icecast it shows
 * the listener count as it changes, a growing sent figure and today's listener peak.
 */
package com.dev.broadcaststudio.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dev.broadcaststudio.MainActivity
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.waitFor
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.service.BroadcastService
import com.dev.broadcaststudio.ui.screens.StudioScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudioScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * GO LIVE leaves connecting set. Clearing it lets the next test start from OFF AIR.
     */
    @After fun tearDown() { StudioCore.connecting.value = false }

    @Test fun opensAndGoLiveStartsBroadcastService() {
        // Both flags are cleared so the pill starts at OFF AIR.
        StudioCore.onAir.value = false
        StudioCore.connecting.value = false
        // Both callbacks are no-ops here.
        compose.runOnUiThread { compose.activity.setContent { RadioStudioTheme { StudioScreen(compose.activity, {}, {}) } } }
        compose.onNodeWithText("OFF AIR").assertExists()
        compose.onNodeWithContentDescription("Previous").assertExists()
        compose.onNodeWithContentDescription("Next").assertExists()

        compose.onNodeWithText("GO LIVE").performClick()
        // The pill switches as soon as GO LIVE is tapped, before any service runs.
        compose.onNodeWithText("CONNECTING").assertExists()
        // Robolectric records service starts without running them. The last recorded intent aimed
        // at BroadcastService is taken; last throws if there is none.
        val started = generateSequence { shadowOf(compose.activity.application).nextStartedService }
            .last { it.component?.className == BroadcastService::class.java.name }
        assertEquals("com.dev.broadcaststudio.START", started.action)
    }

    @Test fun onAirShowsListenersSentAndTodaysPeak() {
        // The server threads read this value and the test thread sets it.
        val listening = AtomicInteger(1)
        val ss = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {   // stand-in Icecast: takes the source, reports [listening] on /live
            while (true) { val s = try { ss.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { s.use {
                    val ins = it.getInputStream(); var head = ""
                    // Reads the head byte by byte up to the blank line or the end of the stream.
                    while (!head.endsWith("\r\n\r\n")) head += ins.read().takeIf { b -> b >= 0 }?.toChar() ?: break
                    // Only a status request gets the JSON body. listeners is read at reply time,
                    // so set(2) shows up in the next status request. Any other request gets an
                    // empty 200.
                    it.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + if (head.startsWith("GET /status-json.xsl"))
                        """{"icestats":{"source":{"listenurl":"http://127.0.0.1/live","listeners":${listening.get()}}}}""" else "").toByteArray())
                    if (head.startsWith("PUT /live")) ins.transferTo(OutputStream.nullOutputStream())
                } }
            }
        }
        // A value of -1 means the count is unknown, which the screen shows as a dash.
        StudioCore.onAir.value = false; StudioCore.listeners.value = -1
        StudioCore.config.value = ServerConfig(host = "127.0.0.1", port = ss.localPort, password = "hackme", useMp3 = true)
        compose.runOnUiThread { compose.activity.setContent { RadioStudioTheme { StudioScreen(compose.activity, {}, {}) } } }
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // Returns the text of the single node containing " KB" or " MB". fetchSemanticsNode fails
        // if none or several match.
        fun sent() = compose.onNode(hasText(" KB", substring = true) or hasText(" MB", substring = true))
            .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertTrue(shown("–"))   // listeners unknown
        compose.onNodeWithText("GO LIVE").performClick()
        val start = generateSequence { shadowOf(compose.activity.application).nextStartedService }.last()
        // Started by hand from the recorded START intent, since Robolectric does not start
        // services itself.
        Robolectric.buildService(BroadcastService::class.java, start).create().startCommand(0, 1)
        try {
            waitFor { shown("1") }
            // Kept for comparison once more data has gone out.
            val sent = sent()
            listening.set(2)
            // Both conditions must hold at once: the count shows 2 and the sent figure has
            // changed.
            waitFor { shown("2") && sent() != sent }
            // Today's peak is exposed as a content description: the local date in yyyy-MM-dd form,
            // a colon and the peak, here 2.
            compose.onNodeWithContentDescription(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ": 2").assertExists()
        } finally { StudioCore.session?.stop(); StudioCore.detachSession(); ss.close() }
    }
}
