/*
 * The data layer through StudioCore's calls: playlists, schedules and the queue survive their
 * stores, the device library is read from a MediaStore provider the test registers (the host's
 * part), and the listener history keeps each day's highest count for 30 days.
 */
package com.dev.broadcaststudio.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each test finds its own item by id or as the last entry, so none of them needs the lists to
 * start empty.
 */
@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A track with a file path; the queue test adds a second track with a content URI path, so
     * both path forms go through the queue store.
     */
    private val song = Track(7L, "Song", "Band", 180_000L, "/music/song.mp3", "Album")

    @Test fun playlistSurvivesSaveAndLoad() {
        // The name is only spaces; the assertion expects a name built from the list's new size,
        // e.g. "Playlist 3" when this playlist makes the list three long.
        StudioCore.createPlaylist(ctx, "  ")
        val pl = StudioCore.playlists.value.last()
        assertEquals("Playlist ${StudioCore.playlists.value.size}", pl.name)
        StudioCore.addTrackToPlaylist(ctx, pl.id, song)
        // single fails on zero or on several saved playlists with this id, so a lost or duplicated
        // write fails here.
        val saved = PlaylistStore.load(ctx).single { it.id == pl.id }
        // Comparing against copy(tracks = listOf(song)) checks that id and name come back
        // unchanged and that the track was stored exactly once.
        assertEquals(pl.copy(tracks = listOf(song)), saved)
    }

    @Test fun scheduleSurvivesSaveAndLoad() {
        // days "135" and record = true differ from the defaults, so a store that dropped either
        // field would fail the equality below.
        StudioCore.addSchedule(ctx, "pl-1", "08:00", "09:30", goLive = false, days = "135", record = true)
        val s = StudioCore.schedules.value.last()
        // The toggle goes through StudioCore, so the comparison checks that the change reached the
        // store and not only the in-memory list.
        StudioCore.setScheduleEnabled(ctx, s.id, false)
        assertEquals(s.copy(enabled = false), ScheduleStore.load(ctx).single { it.id == s.id })
    }

    @Test fun queueSurvivesSaveAndLoad() {
        val tracks = listOf(song, song.copy(id = 8L, title = "Other", path = "content://media/external/audio/media/8"))
        StudioCore.setQueue(ctx, tracks)
        // List equality is element by element, so the queue's order must survive as well as its
        // contents.
        assertEquals(tracks, LibraryRepository.loadQueue(ctx))
    }

    @Test fun libraryComesFromMediaStore() {
        Robolectric.setupContentProvider(FakeMedia::class.java, MediaStore.AUTHORITY)
        // With no custom folder set, the refresh is expected to read the registered MediaStore
        // provider.
        StudioCore.customFolder.value = null
        StudioCore.refreshLibrary(ctx)
        val t = StudioCore.library.value.single()
        // The provider has no path column; the expected path is the external audio content URI
        // plus the row's _id, 42.
        assertEquals(Track(42L, "Tune", "Artist", 1000L, "content://media/external/audio/media/42", "LP"), t)
    }

    @Test fun listenerHistoryKeepsDailyHighestFor30Days() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // 31 days back is one day past the 30-day window; its count of 9 is higher than today's,
        // so it would show in the chart if it survived.
        val old = day.format(Date(System.currentTimeMillis() - 31L * 86_400_000))
        Prefs.edit(ctx).putString("listener_history", JSONObject().put(old, 9).toString()).commit()
        // Two counts on the same day, 5 and then 3: the day must keep the highest, 5, not the
        // latest.
        StudioCore.recordListeners(ctx, 5)
        StudioCore.recordListeners(ctx, 3)
        // Only today's pair remains, so the old day was pruned and the two readings were merged
        // into one entry.
        assertEquals(listOf(day.format(Date()) to 5), StudioCore.listenerChart.value)
        assertFalse(Prefs.prefs(ctx).getString("listener_history", "")!!.contains(old))
    }

    /** The device's MediaStore, holding one song. */
    class FakeMedia : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val row = mapOf("_id" to 42L, "title" to "Tune", "artist" to "Artist", "duration" to 1000L, "album" to "LP")
            // Columns come from the caller's projection and each is filled from the row map; a
            // requested column missing from the map gets null.
            return MatrixCursor(projection).apply { addRow(projection!!.map { row[it] }) }
        }
        /**
         * The provider only answers queries; every other operation returns null or 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
