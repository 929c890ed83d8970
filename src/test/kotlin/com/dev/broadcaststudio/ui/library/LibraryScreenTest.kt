/*
 * The Library tab through LibraryScreen itself: a MediaStore provider registered here
 * stands for the device's music, and the document pickers are answered as the system would.
 */
package com.dev.broadcaststudio.ui.library

import android.app.Activity
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dev.broadcaststudio.MainActivity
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Two ten-minute songs in the device's MediaStore. */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns the same two rows for every query, ignoring uri, selection and sort order.
     * MatrixCursor.addRow needs exactly as many values as projection columns, so the screen must
     * ask for five columns in an order these values fit.
     */
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            // 600,000 ms is ten minutes per song.
            addRow(arrayOf<Any>(1L, "Alpha Song", "Ann", 600_000L, "A"))
            addRow(arrayOf<Any>(2L, "Beta Song", "Bob", 600_000L, "B"))
        }
    /**
     * Type lookups and writes do nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so it reads the current activity on each use.
     */
    private val ctx get() = compose.activity

    @Before fun setUp() {
        // Registers the fake under MediaStore's authority so the screen's MediaStore queries reach
        // it.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        StudioCore.init(ctx)
        // Each test starts with an empty queue, ads off and no custom folder, so only the fake
        // MediaStore feeds the library.
        StudioCore.setQueue(ctx, emptyList())
        StudioCore.setAdEnabled(ctx, false)
        StudioCore.clearCustomFolder(ctx)
        compose.runOnUiThread { ctx.setContent { RadioStudioTheme { LibraryScreen(ctx) } } }
    }

    /** Scrolls the library list until a node matching [m] is composed. */
    private fun show(m: SemanticsMatcher) { compose.onNode(hasScrollToIndexAction()).performScrollToNode(m) }
    /**
     * Scrolls until a node with exactly this text is composed.
     */
    private fun show(text: String) = show(hasText(text))
    /**
     * Clicks the only node with that exact text once it is on screen.
     */
    private fun tap(text: String) { show(text); compose.onNodeWithText(text).performClick() }
    /**
     * i chooses among icons sharing a description, in semantics order, such as one per library
     * row.
     */
    private fun tapIcon(desc: String, i: Int = 0) {
        show(hasContentDescription(desc)); compose.onAllNodesWithContentDescription(desc)[i].performClick()
    }

    /** Answers the document picker the screen just launched with [uri]. */
    private fun pick(uri: String) {
        // Lets the click's activity launch be recorded before it is read.
        compose.waitForIdle()
        val sent = shadowOf(ctx).nextStartedActivityForResult
        // Answers with RESULT_OK and the picked uri as the result data.
        shadowOf(ctx).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // Lets the screen handle the result before the test continues.
        compose.waitForIdle()
    }

    @Test fun scanSearchAndFolder() {
        // An empty library means the counts below come only from Scan.
        StudioCore.library.value = emptyList()
        tap("Scan")
        // Both fake rows are listed after scanning.
        show("ALL MUSIC (2)"); show("Beta Song")
        // Typing "alpha" leaves Alpha Song, so matching ignores case.
        show("Search"); compose.onNodeWithText("Search").performTextInput("alpha")
        show("ALL MUSIC (1)"); show("Alpha Song")
        compose.onNodeWithText("Beta Song").assertDoesNotExist()

        tap("Pick Folder")
        pick("content://com.android.externalstorage.documents/tree/primary%3AMusic")
        // The stored folder is the tree uri, still URL-encoded.
        assertTrue(StudioCore.customFolder.value!!.endsWith("primary%3AMusic"))
        // The picked folder holds no files, so the library ends up empty; up to 20 s is allowed.
        compose.waitUntil(20_000) { StudioCore.library.value.isEmpty() }  // nothing in that folder
        tap("Clear")
        assertEquals(null, StudioCore.customFolder.value)
        // Back to the MediaStore list, still filtered by "alpha".
        show("ALL MUSIC (1)")
    }

    @Test fun queueAndNewPlaylist() {
        // Index 1 is the second row, Beta Song.
        tapIcon("Add to queue", 1)
        assertEquals(listOf("Beta Song"), StudioCore.queue.value.map { it.title })
        show("QUEUE (1)")
        tap("SHUFFLE")
        // The loop mode choice is persisted immediately.
        assertEquals("SHUFFLE", Prefs.loadLoopMode(ctx))

        tap("New")
        // Creating with a blank name gives the default "Playlist 1".
        compose.onNodeWithText("Create").performClick()           // blank name
        assertEquals("Playlist 1", StudioCore.playlists.value.single().name)
        // The first Add to playlist icon belongs to Alpha Song and opens a list of playlists.
        tapIcon("Add to playlist")
        // The name also appears as a tile, so the match is narrowed to the entry inside the
        // dialog.
        compose.onNode(hasText("Playlist 1") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(listOf("Alpha Song"), StudioCore.playlists.value.single().tracks.map { it.title })
        tap("Playlist 1")                                          // the tile selects it
        show("PLAYLIST 1 (1)")

        tapIcon("Remove")
        // Removing the only queued track empties the queue.
        assertTrue(StudioCore.queue.value.isEmpty())
    }

    @Test fun scheduleRuleSavedAndToggled() {
        // Created directly so its tile exists before the schedule editor opens.
        StudioCore.createPlaylist(ctx, "Drive")
        val id = StudioCore.playlists.value.single().id
        tap("Drive")
        tap("Schedule")
        // Entered as 3:00; the rule stores "03:00".
        show("Start"); compose.onNodeWithText("Start").performTextReplacement("3:00")
        show("End"); compose.onNodeWithText("End").performTextReplacement("03:01")
        // With Su off, the stored days string becomes "123456".
        tap("Su")                                                  // off for Sunday
        tap("Record")
        tap("Save schedule")

        val rule = StudioCore.schedules.value.single()
        assertEquals(listOf(id, "03:00", "03:01", "123456"), listOf(rule.playlistId, rule.start, rule.end, rule.days))
        assertTrue(rule.goLive && rule.record && rule.enabled)
        // Saving this enabled rule registers exactly one alarm.
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        // The rule's row shows its start and end joined by an en dash.
        show("03:00 \u2013 03:01")
        // Tapping ON turns the rule off.
        tap("ON")
        assertFalse(StudioCore.schedules.value.single().enabled)
    }

    @Test fun adBreakAfterMusicBlock() {
        // Each pick answers the document picker with a file uri; two ads are added.
        tap("Add ad"); pick("file:///ads/a.mp3")
        tap("Add ad"); pick("file:///ads/b.mp3")
        show("Ads: 2")
        // The first OFF text is the ad card's switch; tapping it turns ads on.
        compose.onAllNodesWithText("OFF").onFirst().performClick()  // the ad card's switch
        tap("10")
        tap("All day")
        // Sets two ads per break and looping over the whole queue.
        StudioCore.setAdsPerBreak(ctx, 2)
        StudioCore.loopMode.value = "ALL"
        tapIcon("Add to queue", 0)
        tapIcon("Add to queue", 1)
        // The first Play icon starts the first queued track.
        tapIcon("Play")
        assertEquals("Ann — Alpha Song", StudioCore.nowPlaying.value)

        // Calling handleTrackEnd directly takes the place of the song finishing.
        StudioCore.handleTrackEnd()                                   // ten minutes played
        val first = StudioCore.nowPlaying.value
        // A break begins after Alpha Song: adPlaying is set and the title carries the "Ad: "
        // prefix.
        assertTrue(StudioCore.adPlaying.value && first.startsWith("Ad: "))
        StudioCore.handleTrackEnd()
        assertTrue(StudioCore.nowPlaying.value.startsWith("Ad: "))
        // The second ad differs from the first, so both added files are played.
        assertNotEquals(first, StudioCore.nowPlaying.value)
        StudioCore.handleTrackEnd()
        assertFalse(StudioCore.adPlaying.value)
        // After two ads the break ends and the next queued song plays.
        assertEquals("Bob — Beta Song", StudioCore.nowPlaying.value)
    }

    @Test fun recordingPreviewedAndDeleted() {
        // mkdirs creates the recordings directory in case it does not exist yet.
        val f = File(HistoryStore.recordingsDir(ctx).apply { mkdirs() }, "show_1.mp3")
        // 2048 zero bytes; the player's view of the file comes from the media info below.
        f.writeBytes(ByteArray(2048))
        // ShadowMediaPlayer needs media info registered for a data source before it will play it:
        // 1000 ms long, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Refresh re-reads the recordings directory.
        tap("Refresh")
        show("RECORDINGS (1)"); show("show_1.mp3")
        tapIcon("Play")
        tapIcon("Stop")
        // After Stop, the row shows its Play icon again.
        show(hasContentDescription("Play"))
        tapIcon("Delete")
        // Delete removes both the file and its row.
        assertFalse(f.exists())
        compose.onNodeWithText("show_1.mp3").assertDoesNotExist()
    }
}
