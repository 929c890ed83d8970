/*
 * The Settings screen driven through its own fields and buttons: Save persists the server settings
 * and they come back when StudioCore reloads, Test connection reports a blank password and then a
 * stand-in Icecast server on 127.0.0.1, and station profiles, named in the Station name field, are
 * saved, loaded and deleted, the newest five kept.
 */
package com.dev.broadcaststudio.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dev.broadcaststudio.MainActivity
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Prefs
import com.dev.broadcaststudio.data.ProfileStore
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.ui.screens.ConnectionScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity hosts whatever ConnectionScreen content each test composes.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Sets the config the screen starts from and empties the profile list before composing, so
     * only this test's profiles appear. Content is replaced on the UI thread.
     */
    private fun open(cfg: ServerConfig) {
        StudioCore.config.value = cfg
        StudioCore.profiles.value = emptyList()
        compose.runOnUiThread { compose.activity.setContent { RadioStudioTheme { ConnectionScreen(compose.activity) } } }
    }

    /**
     * Scrolls first because lower buttons may be off screen. The text must match exactly one node.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for up to ten seconds for any node with the text, because results are reported after
     * background work such as the connection test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun savePersistsServerSettings() {
        open(ServerConfig())
        // performTextInput appends to whatever the field already holds.
        compose.onNodeWithText("Server host").performTextInput("radio.local")
        // Replacement rather than input, since the port field already shows a value.
        compose.onNodeWithText("Port").performTextReplacement("8123")
        compose.onNodeWithText("Password").performTextInput("s3cret")
        // Taps the 128 kbps choice currently shown, then 192 kbps.
        click("128 kbps"); click("192 kbps")
        click("Save")
        assertEquals("Server settings saved", StudioCore.status.value)

        // Resetting to defaults first means the checks below pass only if init reads the saved
        // values back.
        StudioCore.config.value = ServerConfig() // as after a restart
        StudioCore.init(compose.activity)
        val cfg = StudioCore.config.value
        assertEquals(listOf("radio.local", "s3cret"), listOf(cfg.host, cfg.password))
        assertEquals(listOf(8123, 192), listOf(cfg.port, cfg.bitrate))
        // The loaded config must equal what Prefs holds, field for field.
        assertEquals(cfg, Prefs.loadServer(compose.activity))
    }

    @Test fun testConnectionReportsBlankPasswordThenSuccess() {
        // Backlog 1 and a single accept mean only one connection is ever served. The
        // blank-password attempt must therefore be reported without connecting, or the later
        // success could not happen.
        val ss = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            ss.use { ss.accept().use { s ->
                val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // ISO-8859-1 maps each byte to one char. The request head is consumed up to its
                // blank line before replying.
                generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                s.getOutputStream().apply { write("HTTP/1.0 200 OK\r\n\r\n".toByteArray()); flush() }
                // Drains until the client closes, after which the socket and the server both
                // close.
                while (r.read() >= 0) Unit
            } }
        }
        // The password is left blank for the first attempt.
        open(ServerConfig(host = "127.0.0.1", port = ss.localPort))
        click("Test connection")
        waitForText("Host and password are required.")

        compose.onNodeWithText("Password").performTextInput("hackme")
        click("Test connection")
        waitForText("Connected to 127.0.0.1:${ss.localPort} successfully.")
    }

    @Test fun profilesSavedUnderStationNamesLoadedDeletedNewestFiveKept() {
        open(ServerConfig(host = "alpha.local", port = 8010, password = "a"))
        // Sets the name, saves it into the config, then stores that config as a profile.
        fun saveAs(vararg names: String) = names.forEach { name ->
            compose.onNodeWithText("Station name").performTextReplacement(name)
            click("Save"); click("Save current")
        }
        saveAs("Alpha", "Beta", "Gamma")
        listOf("Alpha", "Beta").forEach { compose.onNodeWithText(it).assertExists() }
        // ProfileStore lists the oldest profile first.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), ProfileStore.load(compose.activity).map { it.stationName })

        // Changes the current config so loading a profile has something to replace.
        StudioCore.saveConfig(compose.activity, ServerConfig(host = "beta.local"))
        // The first Load button belongs to Alpha, the oldest profile, as the assertion below
        // shows.
        compose.onAllNodesWithText("Load")[0].performScrollTo().performClick()
        // Loading restores the station name along with host, port and password, and the result is
        // persisted.
        assertEquals(ServerConfig(host = "alpha.local", port = 8010, password = "a", stationName = "Alpha"), StudioCore.config.value)
        assertEquals(StudioCore.config.value, Prefs.loadServer(compose.activity))
        listOf("Station name" to "Alpha", "Server host" to "alpha.local", "Port" to "8010")
            .forEach { (field, shown) -> compose.onNodeWithText(field).assertTextContains(shown) }
        click("Save")    // keeps the loaded profile
        assertEquals("Alpha", Prefs.loadServer(compose.activity).stationName)

        // The second Delete button removes Beta, leaving Alpha and Gamma.
        compose.onAllNodesWithText("Delete")[1].performScrollTo().performClick()
        compose.onNodeWithText("Beta").assertDoesNotExist()
        // Alpha and Gamma plus D, E, F and G would make six, so the oldest, Alpha, is dropped to
        // keep five.
        saveAs("D", "E", "F", "G")    // a sixth: the oldest goes
        assertEquals(listOf("Gamma", "D", "E", "F", "G"), ProfileStore.load(compose.activity).map { it.stationName })
    }
}
