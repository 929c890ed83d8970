/*
 * The Mixer tab over the preview engine: a queued 100 Hz tone plays through StudioCore, and what
 * the engine sends to the monitor (Robolectric's AudioTrack) is what the tests hear. The shadow
 * extractor serves the tone and the pad WAV's samples (the host's part; the codec passes PCM).
 */
package com.dev.broadcaststudio.ui.mixer

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.screens.MixerScreen
import com.dev.broadcaststudio.ui.theme.RadioStudioTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class MixerScreenTest {
    /**
     * An empty rule: playTone builds and sets up the activity by hand.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)
    private lateinit var ctx: ComponentActivity
    private val heard = ByteArrayOutputStream()
    /**
     * Collects every byte written to any AudioTrack. It is synchronized because the engine writes
     * from its own thread while listen reads.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, _ -> synchronized(heard) { heard.write(b) } }

    /** 44.1 kHz stereo 16-bit sine samples. */
    private fun pcm(hz: Double, amp: Double, secs: Int) = ByteBuffer.allocate(44100 * secs * 4).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Both channels get the same sample. amp is a fraction of full scale, so 0.05 gives peaks
        // near ±1638.
        for (i in 0 until 44100 * secs) { val s = (sin(2 * PI * hz * i / 44100) * amp * 32767).toInt().toShort(); putShort(s); putShort(s) }
    }.array()

    @Before fun playTone() {
        // Registered before playback starts so no output is missed.
        ShadowAudioTrack.addAudioDataListener(listener)
        ctx = activity.setup().get()
        StudioCore.init(ctx)
        StudioCore.updateDsp(DspSettings())
        // Sets music gain 0.7 and turns the monitor on for both, at full level. pushMixer hands
        // these values to the engine.
        StudioCore.musicGain.value = 0.7f; StudioCore.monitorEnabled.value = true; StudioCore.monitorMode.value = "both"
        StudioCore.monitorLevel.value = 1f; StudioCore.pushMixer()
        // Twenty seconds of a 100 Hz tone at 0.05 of full scale, enough for every test's
        // listening.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/mixer-tone.raw"), MediaFormat.createAudioFormat("audio/raw", 44100, 2), pcm(100.0, 0.05, 20))
        // Assigned directly rather than through setQueue, with a duration of 0.
        StudioCore.queue.value = listOf(Track(1, "Tone", "Test", 0, "/music/mixer-tone.raw"))
        StudioCore.playIndex(ctx, 0)
        ctx.setContent { RadioStudioTheme { MixerScreen(ctx) } }
        Thread.sleep(1000)   // past the track's fade-in
    }

    @After fun stop() {
        // Removing the listener keeps later tests from writing into this buffer.
        ShadowAudioTrack.removeAudioDataListener(listener)
        // Pad 0 is the one the pad test assigns.
        StudioCore.clearPad(ctx, 0)
        StudioCore.stopPreview(); StudioCore.queue.value = emptyList(); StudioCore.queueIndex.value = -1
        // Restores the DSP and gain that playTone set, for the next test.
        StudioCore.updateDsp(DspSettings()); StudioCore.musicGain.value = 0.7f
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()   // Compose's pending dispatch must not outlive the test
    }

    /** Left channel of the monitor output over 400 ms, after letting a change settle. */
    private fun listen(): ShortArray {
        // The first 400 ms lets a change reach the output before measuring.
        Thread.sleep(400)
        val from = synchronized(heard) { heard.size() }
        Thread.sleep(400)
        val b = synchronized(heard) { heard.toByteArray() }
        // Each frame is 4 bytes, and the left sample is its first little-endian 16-bit pair. 400
        // ms at 44.1 kHz gives about 17,640 samples.
        return ShortArray((b.size - from) / 4) { i -> ((b[from + i * 4].toInt() and 0xFF) or (b[from + i * 4 + 1].toInt() shl 8)).toShort() }
    }

    /** Amplitude (full scale 1) of the [hz] component. */
    private fun ShortArray.at(hz: Double): Double {
        var re = 0.0; var im = 0.0
        // Correlates the samples with a cosine and a sine at hz, a single DFT bin.
        for (i in indices) { val w = 2 * PI * hz * i / 44100; re += this[i] * cos(w); im -= this[i] * sin(w) }
        // Twice the magnitude over the sample count is the sine's peak in sample units, and 32768
        // scales it to full scale. A 0.05 tone reads about 0.05.
        return 2 * hypot(re, im) / size / 32768
    }

    /**
     * fromTop is a fraction of the fader's height measured down from its top edge.
     */
    private fun tapFader(name: String, fromTop: Float) =
        compose.onNodeWithContentDescription(name).performTouchInput { click(Offset(centerX, height * fromTop)) }

    @Test fun musicFaderSetsEngineGain() {
        // A tap 0.75 of the way down gives 0.25, with the top at full gain.
        tapFader("MUSIC fader", 0.75f)
        assertEquals(0.25f, StudioCore.musicGain.value, 0.02f)
        assertEquals(0.25f, StudioCore.activeEngine()!!.musicGain, 0.02f)
        // Tone 0.05 × gain 0.25 = 0.0125 expected at the monitor, with monitor level 1.
        assertEquals("tone 0.05 × 0.25", 0.0125, listen().at(100.0), 0.003)
    }

    @Test fun eqPresetAndBassRaiseTheTone() {
        // Measured before any EQ, as the baseline.
        val flat = listen().at(100.0)
        compose.onNodeWithText("Full Bass").performClick()
        assertEquals(DspSettings.PRESETS["Full Bass"], StudioCore.dsp.value.eqGains)
        val preset = listen().at(100.0)
        assertTrue("Full Bass lifts 100 Hz: $flat → $preset", preset > flat * 2)
        // A tap at the very top of the Bass fader raises bassBoost above 11.
        tapFader("Bass", 0.01f)
        assertTrue(StudioCore.dsp.value.bassBoost > 11f)
        assertTrue("bass shelf lifts it again", listen().at(100.0) > preset * 1.6)
    }

    /** Drags the LabeledSlider under [label] to [v] of its 0..1 range. */
    private fun slide(label: String, v: Float) {
        // The label's bottom edge in root coordinates.
        val below = compose.onNodeWithText(label).fetchSemanticsNode().run { positionInRoot.y + size.height }
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Takes the first slider in semantics order whose top is at or below the label's bottom.
        // indexOfFirst gives -1 if none qualifies, and the lookup then fails.
        sliders[sliders.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y >= below }]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
    }

    @Test fun autoTuneVoicePresetAndWidthReachTheEngine() {
        // Auto-tune to the top of its range.
        slide("Auto-tune", 1f)
        compose.onNodeWithText("Broadcast").performClick()
        slide("Stereo width", 0.5f)
        val s = StudioCore.activeEngine()!!.settings
        // Stereo width reaches the engine as virtualizer.
        assertEquals(listOf(1f, "Broadcast", 0.5f), listOf(s.autoTune, s.voicePreset, s.virtualizer))
        // The engine holds exactly the settings StudioCore publishes.
        assertEquals(StudioCore.dsp.value, s)
    }

    @Test fun padAssignedFromFileFiresAndSurvivesInit() {
        val wav = File(ctx.cacheDir, "pad.wav")
        val data = pcm(1000.0, 0.3, 2)
        // A standard 44-byte PCM WAV header: RIFF size 36 + data, a 16-byte fmt chunk, format 1,
        // two channels, 44.1 kHz, 176,400 bytes per second, 4-byte frames, 16 bits, then the data
        // size.
        wav.writeBytes(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(data.size).array() + data)
        val uri = Uri.fromFile(wav).toString()
        // The extractor serves the samples after the 44-byte header under the file's uri string.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), MediaFormat.createAudioFormat("audio/raw", 44100, 2), wav.readBytes().copyOfRange(44, wav.length().toInt()))

        compose.onNodeWithText("EQ · FX · pads").performClick()
        // The first Assign button belongs to pad 0.
        compose.onAllNodesWithText("Assign")[0].performClick()
        val pick = shadowOf(ctx).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(ctx).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // Polls up to 100 × 50 ms, idling the main looper each time, until pad 0's source is the
        // picked uri.
        repeat(100) { if (StudioCore.padSources.value[0] != uri) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }

        // Assigned but not fired, the 1000 Hz pad is absent from the output.
        assertTrue(listen().at(1000.0) < 0.01)
        compose.onNodeWithText("pad.wav").performClick()
        // Firing mixes the pad at 0.3 × 0.8 = 0.24.
        assertEquals("pad × padGain 0.8", 0.24, listen().at(1000.0), 0.04)

        // A second init must keep the pad assignment and its label.
        StudioCore.init(ctx)
        assertEquals(uri, StudioCore.padSources.value[0])
        compose.onNodeWithText("pad.wav").assertExists()
    }
}
