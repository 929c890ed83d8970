/*
 * The Library tab (J15-J20) through LibraryScreen itself: a MediaStore provider registered here
 * stands for the device's music, and the document pickers are answered as the system would.
 */
package com.dev.broadcaststudio.ui.library

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.HistoryStore
import com.dev.broadcaststudio.data.Prefs
import com.dev.broadcaststudio.ui.screens.LibraryScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Two ten-minute songs in the device's MediaStore. */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            addRow(arrayOf<Any>(1L, "Alpha Song", "Ann", 600_000L, "A"))
            addRow(arrayOf<Any>(2L, "Beta Song", "Bob", 600_000L, "B"))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class LibraryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var ctx: ComponentActivity

    @Before fun setUp() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        ctx = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        StudioCore.init(ctx)
        StudioCore.setQueue(ctx, emptyList())
        StudioCore.setAdEnabled(ctx, false)
        StudioCore.clearCustomFolder(ctx)
        ctx.setContent { RadioStudioTheme { LibraryScreen(ctx) } }
    }

    /** Answers the document picker the screen just launched with [uri]. */
    private fun pick(uri: String) {
        compose.waitForIdle()
        val sent = shadowOf(ctx).nextStartedActivityForResult
        shadowOf(ctx).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        compose.waitForIdle()
    }

    @Test fun scanSearchAndFolder() {
        StudioCore.library.value = emptyList()
        compose.onNodeWithText("Scan").performClick()
        compose.onNodeWithText("ALL MUSIC (2)").assertExists()
        compose.onNodeWithText("Beta Song").assertExists()
        compose.onNodeWithText("Search").performTextInput("alpha")
        compose.onNodeWithText("ALL MUSIC (1)").assertExists()
        compose.onNodeWithText("Beta Song").assertDoesNotExist()

        compose.onNodeWithText("Pick Folder").performClick()
        pick("content://com.android.externalstorage.documents/tree/primary%3AMusic")
        assertTrue(StudioCore.customFolder.value!!.endsWith("primary%3AMusic"))
        compose.waitUntil(5_000) { StudioCore.library.value.isEmpty() }   // nothing in that folder
        compose.onNodeWithText("Clear").performClick()
        assertEquals(null, StudioCore.customFolder.value)
        compose.onNodeWithText("ALL MUSIC (1)").assertExists()
    }

    @Test fun queueAndNewPlaylist() {
        compose.onAllNodesWithContentDescription("Add to queue")[1].performClick()
        assertEquals(listOf("Beta Song"), StudioCore.queue.value.map { it.title })
        compose.onNodeWithText("QUEUE (1)").assertExists()
        compose.onNodeWithText("SHUFFLE").performClick()
        assertEquals("SHUFFLE", Prefs.loadLoopMode(ctx))

        compose.onNodeWithText("New").performClick()
        compose.onNodeWithText("Create").performClick()           // blank name
        val pl = StudioCore.playlists.value.single()
        assertEquals("Playlist 1", pl.name)
        compose.onAllNodesWithContentDescription("Add to playlist")[0].performClick()
        compose.onNode(hasText("Playlist 1") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(listOf("Alpha Song"), StudioCore.playlists.value.single().tracks.map { it.title })
        compose.onNodeWithText("Playlist 1").performClick()       // the tile selects it
        compose.onNodeWithText("PLAYLIST 1 (1)").assertExists()

        compose.onNodeWithContentDescription("Remove").performClick()
        assertTrue(StudioCore.queue.value.isEmpty())
    }

    @Test fun scheduleRuleSavedAndToggled() {
        StudioCore.createPlaylist(ctx, "Drive")
        val id = StudioCore.playlists.value.single().id
        compose.onNodeWithText("Drive").performClick()
        compose.onNodeWithText("Schedule").performClick()
        compose.onNodeWithText("Start").performTextReplacement("3:00")
        compose.onNodeWithText("End").performTextReplacement("03:01")
        compose.onNodeWithText("Su").performClick()                // off for Sunday
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Save schedule").performClick()

        val rule = StudioCore.schedules.value.single()
        assertEquals(listOf(id, "03:00", "03:01", "123456"), listOf(rule.playlistId, rule.start, rule.end, rule.days))
        assertTrue(rule.goLive && rule.record && rule.enabled)
        val alarms = shadowOf(ctx.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        compose.onNodeWithText("03:00 \u2013 03:01").assertExists()
        compose.onNodeWithText("ON").performClick()
        assertFalse(StudioCore.schedules.value.single().enabled)
    }

    @Test fun adBreakAfterMusicBlock() {
        compose.onNodeWithText("Add ad").performClick(); pick("file:///ads/a.mp3")
        compose.onNodeWithText("Add ad").performClick(); pick("file:///ads/b.mp3")
        compose.onNodeWithText("Ads: 2").assertExists()
        compose.onAllNodesWithText("OFF").onFirst().performClick()  // the ad card's switch
        compose.onNodeWithText("10").performClick()
        compose.onNodeWithText("All day").performClick()
        StudioCore.setAdsPerBreak(ctx, 2)
        StudioCore.loopMode.value = "ALL"
        compose.onAllNodesWithContentDescription("Add to queue")[0].performClick()
        compose.onAllNodesWithContentDescription("Add to queue")[1].performClick()
        compose.onAllNodesWithContentDescription("Play")[0].performClick()
        assertEquals("Ann — Alpha Song", StudioCore.nowPlaying.value)

        StudioCore.handleTrackEnd()                                   // ten minutes played
        val first = StudioCore.nowPlaying.value
        assertTrue(StudioCore.adPlaying.value && first.startsWith("Ad: "))
        StudioCore.handleTrackEnd()
        assertTrue(StudioCore.nowPlaying.value.startsWith("Ad: "))
        assertNotEquals(first, StudioCore.nowPlaying.value)
        StudioCore.handleTrackEnd()
        assertFalse(StudioCore.adPlaying.value)
        assertEquals("Bob — Beta Song", StudioCore.nowPlaying.value)
    }

    @Test fun recordingListedAndDeleted() {
        val f = File(HistoryStore.recordingsDir(ctx).apply { mkdirs() }, "show_1.mp3")
        f.writeBytes(ByteArray(2048))
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("show_1.mp3").assertExists()
        compose.onNodeWithText("RECORDINGS (1)").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        assertFalse(f.exists())
        compose.onNodeWithText("show_1.mp3").assertDoesNotExist()
    }
}
