package com.dev.broadcaststudio.ui.mixer

import android.media.MediaFormat
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingPolicies
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.screens.MixerScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScratchMixerIdle {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun idle() {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        val ctx = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        StudioCore.init(ctx)
        ctx.setContent { RadioStudioTheme { MixerScreen(ctx) } }
        compose.waitForIdle(); println("SCRATCH idle 1 ok")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/m/t.raw"), MediaFormat.createAudioFormat("audio/raw", 44100, 2), ByteArray(44100 * 4 * 10) { i -> if (i % 2 == 1) ((i / 4 % 441) / 4).toByte() else 0 })
        StudioCore.queue.value = listOf(Track(1, "Tone", "Test", 0, "/m/t.raw"))
        StudioCore.playIndex(ctx, 0)
        Thread.sleep(1000)
        val sl = shadowOf(Looper.getMainLooper())
        println("SCRATCH queued=" + sl.isIdle + " next=" + sl.nextScheduledTaskTime)
        var posts = 0
        val t0 = System.currentTimeMillis()
        while (System.currentTimeMillis() - t0 < 1000) { if (!sl.isIdle) { posts++; sl.idle() }; Thread.sleep(1) }
        println("SCRATCH non-idle iterations/s=$posts")
        try { compose.waitForIdle(); println("SCRATCH idle 2 ok") } catch (e: Throwable) { println("SCRATCH idle 2 failed $e") }
        StudioCore.stopPreview()
        try { compose.waitForIdle(); println("SCRATCH idle 3 ok") } catch (e: Throwable) { println("SCRATCH idle 3 failed $e") }
    }
}
