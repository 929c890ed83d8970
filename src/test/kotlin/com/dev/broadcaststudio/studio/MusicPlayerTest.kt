/*
 * The Studio tab's music player off air: Play starts the queued track on the preview engine,
 * shows its title, artist and length and starts the playback service, whose notification names
 * the track; Pause pauses, Next / Previous move through the queue, ✕ removes an up-next row and
 * Clear All empties it.
 */
package com.dev.broadcaststudio.studio

import android.app.Notification
import android.media.MediaFormat
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dev.broadcaststudio.MainActivity
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.service.BroadcastService
import com.dev.broadcaststudio.ui.screens.StudioScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() { StudioCore.stopPreview(); StudioCore.setQueue(compose.activity, emptyList()) }

    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    @Test fun offAirPlayerPlaysSkipsAndEditsUpNext() {
        val app = compose.activity.application
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/a.raw"),
            MediaFormat.createAudioFormat("audio/raw", 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 20_000_000) },
            ByteArray(44100 * 4 * 20))
        StudioCore.stopPreview(); StudioCore.onAir.value = false
        StudioCore.queueIndex.value = -1; StudioCore.nowPlaying.value = ""
        StudioCore.setQueue(app, listOf("One" to "Ann", "Two" to "Bob", "Three" to "Cy")
            .mapIndexed { i, (t, a) -> Track(i + 1L, t, a, 20_000, "/music/a.raw") })
        compose.runOnUiThread { compose.activity.setContent { RadioStudioTheme { StudioScreen(compose.activity, {}, {}) } } }

        compose.onNodeWithContentDescription("Play").tap()
        compose.onNodeWithText("Ann — One").assertExists()
        compose.onAllNodesWithText("Ann").assertCountEquals(2)          // now-playing artist and its up-next row
        compose.onNodeWithText("00:20").assertExists()                  // the track's length
        val playback = generateSequence { shadowOf(app).nextStartedService }.last { it.action == "playback" }
        val svc = Robolectric.buildService(BroadcastService::class.java, playback).create().startCommand(0, 1).get()
        assertEquals("Ann — One", shadowOf(svc).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        compose.onNodeWithContentDescription("Pause").tap()
        assertTrue(StudioCore.musicPaused.value)

        compose.onNodeWithContentDescription("Next").tap()
        compose.onNodeWithText("Bob — Two").assertExists()
        compose.onNodeWithContentDescription("Previous").tap()
        compose.onNodeWithText("Ann — One").assertExists()
        assertEquals(0, StudioCore.queueIndex.value)

        compose.onAllNodesWithText("✕")[2].tap()
        assertEquals(listOf("One", "Two"), StudioCore.queue.value.map { it.title })
        compose.onNodeWithText("Clear All").tap()
        compose.onNodeWithText("No Track Playing").assertExists()
        assertEquals(emptyList<Track>(), StudioCore.queue.value)
    }
}
