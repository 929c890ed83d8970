/*
 * The Settings tab's own jobs through its fields and buttons: backup server and buffer are saved on
 * change and taken by the next broadcast, backup export/restore and the playlog CSV go through the
 * document pickers (answered here via ShadowActivity), and the diagnostics log shows and saves.
 */
package com.dev.broadcaststudio.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dev.broadcaststudio.MainActivity
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.waitFor
import com.dev.broadcaststudio.data.Diag
import com.dev.broadcaststudio.data.Prefs
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.service.BroadcastService
import com.dev.broadcaststudio.service.BroadcastSession
import com.dev.broadcaststudio.ui.screens.ConnectionScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val act get() = compose.activity

    @Before fun open() {
        StudioCore.config.value = ServerConfig(host = "main.local", password = "pw")
        StudioCore.setBackupServer(act, "", 0); StudioCore.setBufferSeconds(act, 2); StudioCore.systemAgc.value = false
        compose.runOnUiThread { act.setContent { RadioStudioTheme { ConnectionScreen(act) } } }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Taps [button] and answers the document picker it opened with [uri]. */
    private fun pick(button: String, uri: Uri) {
        click(button)
        val sent = shadowOf(act).nextStartedActivityForResult.intent
        compose.runOnUiThread { shadowOf(act).receiveResult(sent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
    }

    /** What [button]'s CreateDocument picker wrote to the chosen document. */
    private fun export(button: String): String {
        val uri = Uri.parse("content://docs/${button.hashCode()}"); val out = ByteArrayOutputStream()
        shadowOf(act.contentResolver).registerOutputStream(uri, out)
        pick(button, uri)
        return out.toString(Charsets.UTF_8)
    }

    @Test fun backupServerAndBufferSavedAndUsedByNextBroadcast() {
        val ss = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) { ss.accept().use { s ->
            s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray()); s.getInputStream().readAllBytes() } }
        compose.onNodeWithText("Backup server host (optional)").performTextReplacement("backup.local")
        compose.onNodeWithText("Backup port").performTextReplacement("8010")
        click("2s"); click("3s")
        click("Phone AGC (can change the voice)")
        val p = Prefs.prefs(act)
        assertEquals(listOf("backup.local", 8010, 3, true),
            listOf(p.getString("backup_host", ""), p.getInt("backup_port", 0), p.getInt("buffer_sec", 0), p.getBoolean("system_agc", false)))
        assertEquals("backup.local" to 8010, StudioCore.backupHost.value to StudioCore.backupPort.value) // read at failover

        StudioCore.config.value = ServerConfig(host = "127.0.0.1", port = ss.localPort, password = "pw", useMp3 = true)
        StudioCore.startBroadcast(act)
        Robolectric.buildService(BroadcastService::class.java, shadowOf(act.application).nextStartedService).create().startCommand(0, 1)
        waitFor { StudioCore.onAir.value }
        val session = StudioCore.session!!
        try {
            assertEquals(3, BroadcastSession::class.java.getDeclaredField("bufferSeconds").apply { isAccessible = true }.get(session))
            assertTrue(session.engine!!.systemAgcEnabled)
        } finally { session.stop(); StudioCore.detachSession(); StudioCore.systemAgc.value = false; ss.close() }
    }

    @Test fun backupExportThenRestoreBringsSettingsAndPlaylistsBack() {
        compose.waitForIdle()   // Settings on screen with main.local and no backup server
        StudioCore.saveConfig(act, ServerConfig(host = "a.local", port = 8123, password = "x"))
        StudioCore.createPlaylist(act, "Morning")
        StudioCore.setBackupServer(act, "bk.local", 8010); StudioCore.setBufferSeconds(act, 3); StudioCore.saveProfile(act)
        val json = export("Export")
        assertEquals("Backup saved", StudioCore.status.value)

        StudioCore.saveConfig(act, ServerConfig(host = "b.local"))
        StudioCore.deletePlaylist(act, StudioCore.playlists.value.single().id)
        StudioCore.setBackupServer(act, "", 0); StudioCore.setBufferSeconds(act, 1); StudioCore.deleteProfile(act, 0)
        val uri = Uri.parse("content://docs/restore")
        shadowOf(act.contentResolver).registerInputStream(uri, json.byteInputStream())
        pick("Restore", uri)
        assertEquals("Backup restored", StudioCore.status.value)
        assertEquals(listOf("a.local", 8123, "x"), StudioCore.config.value.let { listOf(it.host, it.port, it.password) })
        assertEquals(listOf("Morning"), StudioCore.playlists.value.map { it.name })
        assertEquals(listOf("bk.local", 8010, 3, listOf("a.local")), listOf(StudioCore.backupHost.value,
            StudioCore.backupPort.value, StudioCore.bufferSeconds.value, StudioCore.profiles.value.map { it.host }))
        listOf("Server host" to "a.local", "Port" to "8123", "Backup server host (optional)" to "bk.local", "Backup port" to "8010")
            .forEach { (field, shown) -> compose.onNodeWithText(field).assertTextContains(shown) }   // at once
        compose.onNodeWithText("3s").assertExists()
    }

    @Test fun playlogCsvHasHeaderAndRowPerPlayedTrack() {
        StudioCore.setQueue(act, listOf(Track(1, "One", "Ann", 1000, "/none/1.mp3"), Track(2, "Two", "Bob", 1000, "/none/2.mp3")))
        compose.runOnUiThread { StudioCore.playIndex(act, 0); StudioCore.playIndex(act, 1)
            StudioCore.stopPreview(); StudioCore.setQueue(act, emptyList()); StudioCore.nowPlaying.value = "" }
        val lines = export("Export playlog (CSV)").lines().dropLast(1)
        assertEquals("Playlog exported", StudioCore.status.value)
        assertEquals("time,title,artist", lines[0])
        assertEquals(listOf("Ann — One,Ann", "Bob — Two,Bob"), lines.drop(1).map { it.substringAfter(',') })
    }

    @Test fun diagnosticsLogShowsRefreshesAndSaves() {
        click("Show log")
        BroadcastSession(act, ServerConfig()).stop()
        click("Refresh")
        val last = Diag.recent(1).single()
        assertTrue(last.endsWith("[session] stop (recording=false)"))
        assertTrue(compose.onAllNodesWithText(last).fetchSemanticsNodes().isNotEmpty())
        click("Save log file")
        val saved = File(StudioCore.status.value.substringAfter("Log saved: "))
        assertTrue(saved.readText().endsWith(last))
    }
}
