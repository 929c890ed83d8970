/*
 * StudioCore's own calls and the History re-queue as the Library screen's action makes
 * it; the extractor shadow serves the music and ad files.
 */
package com.dev.broadcaststudio.core

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.LibraryRepository
import com.dev.broadcaststudio.data.PlaylistStore
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.screens.LibraryQueueAddAction
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CoreCallsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The comma in this title tests the CSV export, where the row shows "Alpha  Pt 1" with a space
     * in place of the comma.
     */
    private val a = Track(1, "Alpha, Pt 1", "Ann", 5_000, "/music/a.raw")
    private val b = Track(2, "Beta", "Bob", 5_000, "/music/b.raw")

    @Before fun setUp() {
        // Each path gets 5 s of silent stereo PCM (44100 × 4 × 5 bytes), which matches the tracks'
        // 5000 ms.
        for (p in listOf(a.path, b.path, "/ads/spot.raw")) ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(p), MediaFormat.createAudioFormat("audio/raw", 44100, 2), ByteArray(44100 * 4 * 5))
        StudioCore.init(app)
        // With the loop mode ALL, next and a track's end wrap around the two-track queue instead
        // of stopping.
        StudioCore.loopMode.value = "ALL"
        StudioCore.setQueue(app, listOf(a, b))
    }

    /**
     * StudioCore is shared by every test, so the queue and any preview are cleared after each one.
     */
    @After fun tearDown() { StudioCore.clearQueue(app); StudioCore.stopPreview() }

    @Test fun historyEntryGoesBackInTheQueue() {
        StudioCore.playIndex(app, 1)
        StudioCore.clearQueue(app)
        // The first history entry is b, the last track started. It goes back through the same
        // action the Library screen uses.
        LibraryQueueAddAction(app, StudioCore.history.value.first())()
        // loadQueue reads the saved queue, so this checks that the action stored it as well as
        // queued it.
        assertEquals(listOf(b), LibraryRepository.loadQueue(app))   // queued and saved
    }

    @Test fun everyTrackStartIsLoggedAndCountsTowardTheJingle() {
        StudioCore.updateDsp(StudioCore.dsp.value.copy(padsOn = false))   // only this test mixes the pads
        StudioCore.playIndex(app, 1)
        // The pad is loaded with one frame of full level. After a start, mixing one frame into a
        // zero buffer gives a value above 0 only if that start fired the pad.
        val e = StudioCore.activeEngine()!!.apply { pads.load(0, floatArrayOf(1f, 1f)) }
        StudioCore.setJingleEvery(app, 2)
        // These are four ways to start a track. With the jingle every 2 starts, the expected
        // pattern fires on the second and fourth of them.
        val jingles = listOf({ StudioCore.playIndex(app, 0) }, { StudioCore.next(app) },
            { StudioCore.previous(app) }, { StudioCore.handleTrackEnd() }).map { start ->
            start()
            FloatArray(1).also { e.pads.mixInto(it, FloatArray(1), 1, 1f) }[0] > 0f
        }
        StudioCore.updateDsp(StudioCore.dsp.value.copy(padsOn = true)); StudioCore.setJingleEvery(app, 0)
        assertEquals(listOf(false, true, false, true), jingles)
        // Tracing the starts with the loop mode ALL: b, a, next → b, previous → a, track end → b.
        // That is five starts, and b is the last.
        assertEquals(b, StudioCore.history.value.first().track)
        val log = Uri.parse("content://docs/playlog.csv")
        val out = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(log, it) }
        StudioCore.exportPlaylog(app, log)
        // drop(1) removes the header and dropLast(1) the empty string after the final newline.
        // Column 1 reads "artist — title", and only the title is kept.
        assertEquals(listOf("Beta", "Alpha  Pt 1", "Beta", "Alpha  Pt 1", "Beta"),
            out.toString().lines().drop(1).dropLast(1).map { it.split(',')[1].substringAfter(" — ") })
    }

    @Test fun plainCoreCalls() {
        // A negative time shows as 00:00. 42 s shows as 00:42. 3735 s is 1 h 2 min 15 s, which
        // shows with the hour.
        assertEquals(listOf("00:00", "00:42", "1:02:15"), listOf(-5L, 42_000L, 3_735_000L).map(StudioCore::formatTime))

        // An empty name gets "Playlist 1", and the playlist holds the current queue.
        StudioCore.saveQueueAsPlaylist(app, "")
        val pl = StudioCore.playlists.value.single()
        assertEquals("Playlist 1" to listOf(a, b), pl.name to pl.tracks)
        StudioCore.renamePlaylist(app, pl.id, "Drive")
        StudioCore.renamePlaylist(app, pl.id, " ")   // blank keeps the name
        // PlaylistStore.load reads back what was saved, so the rename must have been stored.
        assertEquals(listOf("Drive"), PlaylistStore.load(app).map { it.name })

        val log = Uri.parse("content://docs/playlog.csv")
        assertFalse(StudioCore.exportPlaylog(app, log))   // nothing played yet
        StudioCore.addAd(app, "/ads/spot.raw")
        StudioCore.setAdWindow(app, "00:00", "00:00")     // start = end: the whole day
        StudioCore.setAdsPerBreak(app, 9)
        // Asking for 9 ads per break leaves 5.
        assertEquals(5, StudioCore.adsPerBreak.value)
        StudioCore.playIndex(app, 0)
        StudioCore.playAdNow()
        assertEquals("Ad: spot.raw", StudioCore.nowPlaying.value)
        // Here the break has 5 ads, one of them playing.
        StudioCore.skipAd()                               // drops the four still to come
        assertFalse(StudioCore.adPlaying.value)
        // Track a was playing before the ad. After the skip, nowPlaying shows b, the next queue
        // entry.
        assertEquals("Bob — Beta" to "Ad skipped", StudioCore.nowPlaying.value to StudioCore.status.value)

        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(log, out)
        assertTrue(StudioCore.exportPlaylog(app, log))
        val lines = out.toString().lines()
        assertEquals("time,title,artist", lines[0])
        // Row 1 is the first start logged: a timestamp, then "artist — title" with the title's
        // comma replaced, then the artist.
        assertTrue(lines[1], lines[1].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Ann — Alpha  Pt 1,Ann")))
    }
}
