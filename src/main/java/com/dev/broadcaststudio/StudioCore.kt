/*
 * Holds the studio's observable state in Compose MutableState fields and routes every user action,
 * timer tick and engine callback through one singleton. Actions run on the main thread. They
 * update state, persist it through the Prefs and store helpers, and then drive whichever
 * AudioEngine is active: the broadcast session's engine once the service attaches one, otherwise a
 * preview engine started on demand. Blocking work such as track loading runs on a single playback
 * executor or a short-lived daemon thread, and results come back through the main Handler before
 * any state is touched. init must run first, because it captures the application context, loads
 * saved settings and starts the one-second schedule ticker.
 */
package com.dev.broadcaststudio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import com.dev.broadcaststudio.audio.AudioEngine
import com.dev.broadcaststudio.audio.DspSettings
import com.dev.broadcaststudio.audio.PcmLoader
import com.dev.broadcaststudio.data.Diag
import com.dev.broadcaststudio.data.FolderLibrary
import com.dev.broadcaststudio.data.HistoryEntry
import com.dev.broadcaststudio.data.HistoryStore
import com.dev.broadcaststudio.data.LibraryRepository
import com.dev.broadcaststudio.data.ListenerHistory
import com.dev.broadcaststudio.data.Playlist
import com.dev.broadcaststudio.data.PlaylistSchedule
import com.dev.broadcaststudio.data.PlaylistStore
import com.dev.broadcaststudio.data.Prefs
import com.dev.broadcaststudio.data.ProfileStore
import com.dev.broadcaststudio.data.Recording
import com.dev.broadcaststudio.data.ScheduleStore
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.service.BroadcastService
import com.dev.broadcaststudio.service.BroadcastSession
import com.dev.broadcaststudio.service.ScheduleAlarms
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import org.json.JSONObject

/**
 * Process-wide store for station state, audio playback and broadcast control.
 * Slow work such as decoding and folder scans runs off the UI thread.
 */
object StudioCore {

    /**
     * Application context captured by init. Methods without a Context parameter (togglePause,
     * recordHistory, attachSession, stopPreview) rely on it and quietly skip their context work
     * while it is still null.
     */
    private var appContext: Context? = null
    /**
     * Handler on the main looper. Every background thread and engine callback posts through it
     * before writing Compose state.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---- persisted broadcaster profile ----
    val config = mutableStateOf(ServerConfig())

    // ---- On-air / live meters ----
    val onAir = mutableStateOf(false)
    val connecting = mutableStateOf(false)
    /**
     * Single status line shown to the operator. Most actions overwrite it, so only the latest
     * message survives.
     */
    val status = mutableStateOf("Ready — configure your server to go live")
    val durationSec = mutableStateOf(0L)
    val bytesSent = mutableStateOf(0L)
    val listeners = mutableStateOf(-1)
    val lufs = mutableStateOf(-70f)
    val dropCount = mutableStateOf(0)

    // ---- Levels ----
    val latencyMs = mutableStateOf(0)
    val micLevel = mutableStateOf(0f)
    val musicLevel = mutableStateOf(0f)
    val outLevel = mutableStateOf(0f)

    // ---- Mixer ----
    val micGain = mutableStateOf(0.8f); val musicGain = mutableStateOf(0.7f)
    val micMuted = mutableStateOf(false); val musicMuted = mutableStateOf(false)
    val micLocked = mutableStateOf(false); val musicLocked = mutableStateOf(false)
    val monitorMode = mutableStateOf("both"); val monitorLevel = mutableStateOf(1f)
    /**
     * Minutes, kept within 0..600 by setSessionLimit and persisted under session_limit.
     */
    val sessionLimitMin = mutableStateOf(0)
    val monitorEnabled = mutableStateOf(true)

    // ---- DSP + system voice ----
    val dsp = mutableStateOf(DspSettings())
    val systemAgc = mutableStateOf(false); val systemNoiseSuppress = mutableStateOf(false)

    // ---- Library / playlist ----
    val library = mutableStateOf(listOf<Track>())
    val libraryScanned = mutableStateOf(false)
    val customFolder = mutableStateOf<String?>(null)
    val queue = mutableStateOf(listOf<Track>())
    /**
     * -1 means no track is selected. playOrPause, next and previous treat a negative index as
     * "start from track 0".
     */
    val queueIndex = mutableStateOf(-1)
    /**
     * A blank title means nothing is loaded. togglePause and refreshPlaybackNotification both read
     * blank as idle.
     */
    val nowPlaying = mutableStateOf("")
    val trackPosition = mutableStateOf(0L)
    val trackDuration = mutableStateOf(0L)
    /**
     * One of ALL, OFF, ONE or SHUFFLE as read by advance. Any other value falls into advance's
     * else branch and behaves like ALL.
     */
    val loopMode = mutableStateOf("ALL")
    val musicPaused = mutableStateOf(false)
    val listenerChart = mutableStateOf(listOf<Pair<String, Int>>())

    // ---- Scheduler / profiles / buffer ----
    val scheduleEnabled = mutableStateOf(false)
    val scheduleStart = mutableStateOf("09:00"); val scheduleStop = mutableStateOf("12:00")
    val profiles = mutableStateOf(listOf<ServerConfig>())
    /**
     * Kept within 1..4 by setBufferSeconds.
     */
    val bufferSeconds = mutableStateOf(2)

    // ---- Ad manager ----
    val ads = mutableStateOf(listOf<String>())
    val adEnabled = mutableStateOf(false)
    val adWindowStart = mutableStateOf("00:00"); val adWindowEnd = mutableStateOf("23:59")
    /**
     * Minutes of music between ad breaks, kept within 1..180 by setAdBlockMinutes and compared
     * against musicPlayedSec in handleTrackEnd.
     */
    val adBlockMinutes = mutableStateOf(20)
    val adsPerBreak = mutableStateOf(1)
    val adPlaying = mutableStateOf(false)
    /**
     * Whole minutes of musicPlayedSec for display. It is reset together with musicPlayedSec when a
     * break starts or ads are disabled.
     */
    val musicMinutesPlayed = mutableStateOf(0)

    // ---- History / recording / pads / playlists ----
    val jingleEvery = mutableStateOf(0)
    val backupHost = mutableStateOf(""); val backupPort = mutableStateOf(0)
    val history = mutableStateOf(listOf<HistoryEntry>())
    val recordings = mutableStateOf(listOf<Recording>())
    /**
     * The four pad lists run in parallel by slot index 0..3. They are always replaced with a new
     * list so Compose sees the change.
     */
    val padSources = mutableStateOf(List(4) { "" }) // "" = empty
    val padTitles = mutableStateOf(List(4) { "Empty" })
    val padPlaying = mutableStateOf(List(4) { false })
    val playlists = mutableStateOf(listOf<Playlist>())
    val recording = mutableStateOf(false)
    val lastRecording = mutableStateOf<String?>(null)
    /**
     * Ads still to play in the current break. startAdBreak fills it and playNextAd drains it from
     * the front.
     */
    private val adQueue = ArrayDeque<String>()
    /**
     * Keeps counting across breaks, so the rotation carries on where the previous break stopped.
     */
    private var adRotation = 0

    /** Pre-decoded PCM for the four hotkeys. */
    private val padAudio = arrayOfNulls<FloatArray>(4)
    /**
     * A single thread runs every playTrack call in submission order. A quick run of skips
     * therefore cannot start an older track after a newer one, and the UI thread never waits on
     * track loading.
     */
    private val playback = Executors.newSingleThreadExecutor { r ->
        Thread(r, "studio-playback").apply { isDaemon = true }
    }

    // ---- Engine wiring ----
    var session: BroadcastSession? = null
        private set
    var engine: AudioEngine? = null
        private set
    /** Music-only engine used when on-air is not running. */
    private var previewEngine: AudioEngine? = null
    /** True while the foreground playback service is alive, so we don't
     *  start it twice or close it while music is still playing. */
    private var playbackServiceActive = false
    /** Last title pushed to the notification, to avoid re-posting constantly. */
    private var lastNotifKey = ""
    /**
     * Set once the now_playing channel exists, so the channel is created only once per process.
     */
    private var notifChannelReady = false
    private var consecutiveFailures = 0

    /** Start the foreground service that keeps preview playback running. */
    private fun startPlaybackService(context: Context) {
        // The flag is set before the start intent, so a second call in the meantime returns early.
        // It is cleared again if starting the service throws.
        if (playbackServiceActive) return
        playbackServiceActive = true
        // The shade entry is cancelled here because refreshPlaybackNotification stays silent while
        // this service runs.
        cancelPlaybackNotification(context)
        try {
            val start = Intent(context, BroadcastService::class.java).apply {
                action = "playback"
            }
            // Android 8 (API 26) and later require startForegroundService for a foreground
            // service. Earlier versions use plain startService.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(start)
            else context.startService(start)
        } catch (_: Exception) { playbackServiceActive = false }
    }

    /**
     * Does nothing unless startPlaybackService marked the service active. It sends the
     * playback_stop action rather than stopping the service directly.
     */
    private fun stopPlaybackService(context: Context) {
        if (!playbackServiceActive) return
        playbackServiceActive = false
        try {
            val stop = Intent(context, BroadcastService::class.java).apply {
                action = "playback_stop"
            }
            context.startService(stop)
        } catch (_: Exception) {}
    }

    // ---------- Lock-screen "now playing" notification ----------

    private fun ensureNowPlayingChannel(context: Context) {
        if (notifChannelReady) return
        // If the manager is unavailable the flag stays false, so the next call tries again.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            "now_playing",
            "Now playing",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows the track that is playing"
            setShowBadge(false)
        }
        mgr.createNotificationChannel(ch)
        notifChannelReady = true
    }

    /** Save all preferences as a JSON backup to a user-chosen file. */
    fun exportBackup(context: Context, uri: Uri): Boolean {
        // Every preference keeps its JSON type (string, number or boolean), so importBackup can put
        // each one back with the type its reader expects.
        return try {
            val prefs = Prefs.prefs(context)
            val json = JSONObject()
            prefs.all.forEach { (k, v) -> json.put(k, v) }
            // use closes the stream even if the write throws. Any exception lands in the catch,
            // which sets the failure status and returns false.
            context.contentResolver.openOutputStream(uri)?.use { os ->
                os.write(json.toString().toByteArray(Charsets.UTF_8))
            }
            status.value = "Backup saved"
            true
        } catch (e: Exception) { status.value = "Backup failed: ${e.message}"; false }
    }

    /** Restore preferences from a JSON backup file at a user-chosen URI. */
    fun importBackup(context: Context, uri: Uri): Boolean {
        return try {
            // A null stream returns false without changing the status line.
            val ins = context.contentResolver.openInputStream(uri) ?: return false
            val text = ins.use { it.readBytes().toString(Charsets.UTF_8) }
            val json = JSONObject(text)
            val editor = Prefs.edit(context)
            // Every key is written back with the type it had before export (the stores use only
            // strings, ints and booleans).
            json.keys().forEach { key ->
                when (val v = json.get(key)) {
                    is Boolean -> editor.putBoolean(key, v)
                    is Int -> editor.putInt(key, v)
                    else -> editor.putString(key, v.toString())
                }
            }
            editor.apply()
            // Reload state from the restored values: all that init loads, and the server config,
            // queue and loop mode that init leaves alone once a host is in memory.
            init(context)
            config.value = Prefs.loadServer(context)
            ScheduleAlarms.rescheduleAll(context, schedules.value)
            queue.value = LibraryRepository.loadQueue(context)
            loopMode.value = Prefs.loadLoopMode(context)
            status.value = "Backup restored"
            true
        } catch (e: Exception) { status.value = "Restore failed: ${e.message}"; false }
    }

    /** Update or clear the now-playing shade entry. Cheap to call repeatedly. */
    fun refreshPlaybackNotification(context: Context) {
        // Only shown while neither the broadcast nor the playback service is running.
        if (onAir.value || playbackServiceActive) return
        val title = nowPlaying.value
        if (title.isBlank()) {
            cancelPlaybackNotification(context)
            return
        }
        // The key combines the title and the pause state. For example, "Song|false" followed by
        // "Song|true" re-posts once on pause, while repeated ticks with the same key return here.
        // This keeps the once-a-second ticker cheap.
        val key = title + "|" + musicPaused.value
        if (key == lastNotifKey) return
        lastNotifKey = key

        ensureNowPlayingChannel(context)
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // Android 12 and later require an explicit mutability flag on a PendingIntent. Tapping the
        // entry opens MainActivity.
        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // getOrNull covers a queueIndex of -1 or one past the end. The content text then falls
        // back to the app name.
        val track = queue.value.getOrNull(queueIndex.value)
        val notif = NotificationCompat.Builder(context, "now_playing")
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentTitle(title)
            .setContentText(
                when {
                    musicPaused.value -> "Paused"
                    track != null -> track.artist ?: "Broadcast Studio"
                    else -> "Broadcast Studio"
                }
            )
            .setSubText("Broadcast Studio")
            .setOngoing(musicPaused.value.not()) // keep visible while playing
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openApp)
            .build()
        // Posted under a fixed id, so each update replaces the previous entry and
        // cancelPlaybackNotification can remove it.
        mgr.notify(1201, notif)
    }

    fun cancelPlaybackNotification(context: Context) {
        // Clearing the key forces the next refresh to post again, even for the same title.
        lastNotifKey = ""
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        mgr.cancel(1201)
    }


    /** Ensure persisted settings are loaded once. */
    fun init(context: Context) {
        // Application context for work done outside the activity.
        appContext = context.applicationContext
        // Guarded by tickerStarted, so repeated init calls start only one ticker thread.
        startScheduleTicker(context.applicationContext)
        val p = Prefs.prefs(context)
        sessionLimitMin.value = p.getInt("session_limit", 0)
        listenerChart.value = ListenerHistory.last30(context)
        scheduleEnabled.value = p.getBoolean("schedule_on", false)
        scheduleStart.value = p.getString("schedule_start", "09:00") ?: "09:00"
        scheduleStop.value = p.getString("schedule_stop", "12:00") ?: "12:00"
        profiles.value = ProfileStore.load(context)
        bufferSeconds.value = p.getInt("buffer_sec", 2)
        ads.value = PlaylistStore.loadAds(context)
        adEnabled.value = p.getBoolean("ad_enabled", false)
        adWindowStart.value = p.getString("ad_win_start", "00:00") ?: "00:00"
        adWindowEnd.value = p.getString("ad_win_end", "23:59") ?: "23:59"
        jingleEvery.value = p.getInt("jingle_every", 0)
        backupHost.value = p.getString("backup_host", "") ?: ""
        backupPort.value = p.getInt("backup_port", 0)
        adBlockMinutes.value = p.getInt("ad_block", 20)
        adsPerBreak.value = p.getInt("ad_per_break", 1)
        systemAgc.value = p.getBoolean("system_agc", false)
        systemNoiseSuppress.value = p.getBoolean("system_ns", false)
        history.value = HistoryStore.load(context)
        recordings.value = HistoryStore.listRecordings(context)
        playlists.value = PlaylistStore.load(context)
        schedules.value = ScheduleStore.load(context)
        customFolder.value = FolderLibrary.loadFolder(context)
        loadPads(context)
        // Everything above is reloaded on every call. Once a server host is in memory, the server
        // config, loop mode and saved queue are left untouched, so a later init keeps the current
        // queue and config.
        if (config.value.host.isNotEmpty()) return // already initialised
        config.value = Prefs.loadServer(context)
        loopMode.value = Prefs.loadLoopMode(context)
        queue.value = LibraryRepository.loadQueue(context)
    }

    // ---------- Sound pads ----------

    /** Restore pad jingles: titles immediately, audio decoded in background. */
    private fun loadPads(context: Context) {
        val sources = PlaylistStore.loadPads(context)
        padSources.value = sources
        // Titles come from the last path segment and then from after any encoded %2F. For example,
        // a source ending in "Music%2Fjingle.mp3" shows as "jingle.mp3".
        padTitles.value = sources.map {
            if (it.isBlank()) "Empty" else it.substringAfterLast('/').substringAfterLast("%2F")
        }
        // Decoding runs at 44100 Hz on a throwaway daemon thread. A file that fails to decode
        // leaves its slot null while its title still shows.
        Thread {
            sources.forEachIndexed { slot, src ->
                if (src.isNotBlank()) PcmLoader.load(context, src, 44100)?.let {
                    padAudio[slot] = it
                }
            }
            // Hand them to a live engine if one already exists.
            main.post { activeEngine()?.let { pushPads(it) } }
        }.apply { isDaemon = true }.start()
    }

    private fun pushPads(e: AudioEngine) {
        // Only slots holding decoded audio are loaded. Null slots are left as the engine already
        // has them.
        for (i in 0 until 4) padAudio[i]?.let { e.pads.load(i, it) }
    }

    /** Assign a jingle (uri) to a pad, persists across restarts. */
    fun assignPad(context: Context, slot: Int, uri: String) {
        // Out-of-range slots are ignored without any status message.
        if (slot !in 0..3) return
        status.value = "Loading pad ${slot + 1}…"
        // Decode off-thread; a long file must not freeze the ui.
        Thread {
            // PcmLoader.load returns null on failure. The result is posted back to main in both
            // cases, and the null case only updates the status.
            val pcm = PcmLoader.load(context, uri, 44100)
            main.post {
                if (pcm == null) {
                    status.value = "Could not read that file — pick a short mp3/m4a/wav"
                    return@post
                }
                padAudio[slot] = pcm
                val srcs = padSources.value.toMutableList().also { it[slot] = uri }
                padSources.value = srcs
                val ttl = padTitles.value.toMutableList()
                // The title is the last path segment cut to 18 characters, or "Pad N" (1-based)
                // when that segment is blank.
                ttl[slot] = uri.substringAfterLast('/').take(18).ifBlank { "Pad ${slot + 1}" }
                padTitles.value = ttl
                // Sources are saved only after a successful decode, so a failed pick keeps the
                // previous assignment.
                PlaylistStore.savePads(context, srcs)
                // All four slots are pushed to the running engine, not only the new one.
                activeEngine()?.let { pushPads(it) }
                status.value = "Pad ${slot + 1} ready"
            }
        }.apply { isDaemon = true }.start()
    }

    fun clearPad(context: Context, slot: Int) {
        if (slot !in 0..3) return
        // Clears both the cached PCM and the engine's copy, so the pad goes silent now and stays
        // empty after a restart.
        padAudio[slot] = null
        activeEngine()?.pads?.clear(slot)
        val srcs = padSources.value.toMutableList().also { it[slot] = "" }
        padSources.value = srcs
        val ttl = padTitles.value.toMutableList().also { it[slot] = "Empty" }
        padTitles.value = ttl
        PlaylistStore.savePads(context, srcs)
    }

    /** Fire a pad. */
    fun triggerPad(slot: Int) {
        if (slot !in 0..3) return
        val e = activeEngine() ?: run {
            status.value = "Press play once to start the audio engine, then fire the pads"
            return
        }
        val pcm = padAudio[slot] ?: run {
            status.value = "Pad ${slot + 1} is empty — assign a jingle first"
            return
        }
        // Loading before triggering ensures the engine holds this slot's audio even if the engine
        // was created after the pad was assigned.
        e.pads.load(slot, pcm); e.pads.trigger(slot)
        // LED stays lit for the clip's length.
        val ms = (pcm.size / 2L * 1000L / 44100L).coerceAtLeast(250)
        padPlaying.value = padPlaying.value.toMutableList().also { it[slot] = true }
        // The LED goes dark through a delayed post on main once that duration has passed.
        main.postDelayed({
            padPlaying.value = padPlaying.value.toMutableList().also { it[slot] = false }
        }, ms)
    }

    // ---------- Multiple playlists ----------

    fun createPlaylist(context: Context, name: String) {
        // A blank name becomes "Playlist N", where N is the count after adding. For example, the
        // third playlist is named "Playlist 3".
        val pl = Playlist(name = name.trim().ifBlank { "Playlist ${playlists.value.size + 1}" })
        playlists.value = playlists.value + pl
        PlaylistStore.save(context, playlists.value)
        status.value = "Created playlist: ${pl.name}"
    }

    /** Empty the playing queue (does not delete saved playlists). */
    fun clearQueue(context: Context) {
        // The notification is cancelled and nowPlaying blanked together, so the ticker's next
        // refresh finds nothing to post.
        cancelPlaybackNotification(context)
        queue.value = emptyList(); queueIndex.value = -1; nowPlaying.value = ""
        activeEngine()?.stopMusic()
        LibraryRepository.saveQueue(context, emptyList())
        status.value = "Queue cleared"
    }

    /** Save the *currently playing queue* as a new named playlist. */
    fun saveQueueAsPlaylist(context: Context, name: String) {
        if (queue.value.isEmpty()) { status.value = "Queue is empty — nothing to save"; return }
        // Stores the current queue list. The queue is only ever replaced with new lists elsewhere,
        // so later queue edits leave this playlist as it is.
        val pl = Playlist(name = name.ifBlank { "Playlist ${playlists.value.size + 1}" }, tracks = queue.value)
        playlists.value = playlists.value + pl
        PlaylistStore.save(context, playlists.value)
        status.value = "Saved playlist “${pl.name}” (${pl.tracks.size} tracks)"
    }

    // ---------- Scheduler ----------

    val schedules = mutableStateOf(listOf<PlaylistSchedule>())
    /**
     * The last HH:mm minute that was evaluated. tickSchedule does its work once per minute, and
     * tickScheduleNow clears this value to force a run.
     */
    private var lastScheduleTick = ""
    private var tickerStarted = false
    /** The schedule currently in control, so we act on its start once. */
    private var activeScheduleId: String? = null

    fun addSchedule(
        context: Context, playlistId: String, start: String, end: String,
        goLive: Boolean = true, days: String = "1234567", record: Boolean = false,
    ) {
        // days uses Monday=1..Sunday=7 as read by isScheduleActive, so the default "1234567" means
        // every day.
        val s = PlaylistSchedule(
            playlistId = playlistId, start = start, end = end,
            goLive = goLive, days = days, record = record,
        )
        schedules.value = schedules.value + s
        ScheduleStore.save(context, schedules.value)
        // Every change rebuilds all alarms from the full list rather than adjusting a single one.
        ScheduleAlarms.rescheduleAll(context, schedules.value)
        status.value = "Scheduled $start to $end"
    }

    fun removeSchedule(context: Context, id: String) {
        schedules.value = schedules.value.filterNot { it.id == id }
        ScheduleStore.save(context, schedules.value)
        ScheduleAlarms.rescheduleAll(context, schedules.value)
    }

    fun setScheduleEnabled(context: Context, id: String, enabled: Boolean) {
        schedules.value = schedules.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
        ScheduleStore.save(context, schedules.value)
        ScheduleAlarms.rescheduleAll(context, schedules.value)
    }

    /** Poll once a second, also refreshing the now-playing notification. */
    private fun startScheduleTicker(ctx: Context) {
        if (tickerStarted) return
        tickerStarted = true
        Thread {
            while (true) {
                // Exceptions are swallowed so a failing tick never ends the loop. tickSchedule
                // itself re-posts to main when called from this thread.
                try { tickSchedule(ctx) } catch (_: Exception) {}
                try {
                    main.post { refreshPlaybackNotification(ctx) }
                    // The on-air timer's start: while on air the broadcast service acts on it too.
                    main.post {
                        if (scheduleDecision(SimpleDateFormat("HH:mm", Locale.US).format(Date())) == "start") startBroadcast(ctx)
                    }
                } catch (_: Exception) {}
                // Only an interrupt ends the loop. As a daemon thread it never keeps the process
                // alive.
                try { Thread.sleep(1_000) } catch (_: InterruptedException) { return@Thread }
            }
        }.apply { isDaemon = true; name = "playlist-schedule" }.start()
    }

    /** Force the next tick to evaluate. */
    fun tickScheduleNow(context: Context) { lastScheduleTick = ""; tickSchedule(context) }

    /** Must only run on the main thread (touches Compose state). */
    fun tickSchedule(context: Context) {
        // Calls from the ticker thread re-post themselves to main and return, so the rest of the
        // method always runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { tickSchedule(context) }; return
        }
        // Minute resolution with Locale.US gives zero-padded ASCII digits that match the stored
        // HH:mm strings used in the comparisons below.
        val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        if (now == lastScheduleTick) return
        lastScheduleTick = now

        // When windows overlap, the first matching schedule in list order wins.
        val inWindow = schedules.value.firstOrNull { isScheduleActive(it, now) }

        if (inWindow != null) {
            // Acts only when a different block takes control, so a block that lasts hours loads
            // and starts its playlist once.
            if (inWindow.id != activeScheduleId) {
                // A new block has begun.
                activeScheduleId = inWindow.id
                loadPlaylist(context, inWindow.playlistId)
                // Start it going from the first track, wherever it was left.
                playIndex(context, 0, autoFill = false)
                // Goes live only with a valid config, and only when the station is not already on
                // air or connecting.
                if (inWindow.goLive && !onAir.value && !connecting.value && config.value.isValid()) {
                    startBroadcast(context)
                }
                if (inWindow.record && !recording.value) toggleRecording(context)
                val name = playlists.value.firstOrNull { it.id == inWindow.playlistId }?.name ?: "playlist"
                status.value = "Scheduled now: $name"
            }
        } else if (activeScheduleId != null) {
            // The block that was running has ended.
            activeScheduleId = null
            // Ending a block stops recording and music but leaves the broadcast itself running.
            if (recording.value) toggleRecording(context)
            activeEngine()?.stopMusic()
            musicPaused.value = true
            nowPlaying.value = ""
            status.value = "Scheduled block finished"
        }
    }

    private fun isScheduleActive(s: PlaylistSchedule, now: String): Boolean {
        if (!s.enabled) return false
        // Calendar: Sunday=1..Saturday=7 -> app convention Monday=1..Sunday=7
        val day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK).let {
            if (it == Calendar.SUNDAY) 7 else it - 1
        }).toString()
        // This is a plain substring check, so "135" matches Monday, Wednesday and Friday.
        if (s.days.contains(day).not()) return false
        val pl = playlists.value.firstOrNull { it.id == s.playlistId }
        // The comparison works on zero-padded strings. For 22:00–02:00, "23:30" is inside and
        // "12:00" is outside. When start equals end, the else branch is true for every minute, so
        // the whole day matches.
        val timeMatch = if (s.end > s.start) now >= s.start && now < s.end
                        else !(now < s.start && now >= s.end)
        // A schedule whose playlist is missing or empty never counts as active.
        return pl != null && pl.tracks.isNotEmpty() && timeMatch
    }

    /** Load a saved playlist into the playing queue. */
    fun loadPlaylist(context: Context, id: String) {
        val pl = playlists.value.find { it.id == id } ?: return
        // queueIndex is reset to -1, so the next play starts from the top of the new list.
        setQueue(context, pl.tracks); queueIndex.value = -1
        status.value = "Loaded “${pl.name}” — press play"
    }

    fun deletePlaylist(context: Context, id: String) {
        playlists.value = playlists.value.filterNot { it.id == id }
        PlaylistStore.save(context, playlists.value)
    }

    /**
     * Move a queue item between positions. Keeps `queueIndex` pointing at the
     * same logical track so the now-playing highlight follows the move.
     */
    fun moveQueueItem(context: Context, from: Int, to: Int) {
        val q = queue.value.toMutableList()
        // Out-of-range or no-op moves leave both the queue and the saved copy untouched.
        if (from !in q.indices || to !in q.indices || from == to) return
        val item = q.removeAt(from)
        q.add(to, item)
        queue.value = q
        // Keep playback position consistent.
        val cur = queueIndex.value
        // With the current track at 2, moving 0→3 shifts it to 1, moving 4→1 shifts it to 3, and
        // moving 2→0 makes it 0.
        queueIndex.value = when {
            cur == from -> to
            from < cur && to >= cur -> cur - 1
            from > cur && to <= cur -> cur + 1
            else -> cur
        }
        LibraryRepository.saveQueue(context, q)
    }

    fun saveConfig(context: Context, cfg: ServerConfig) {
        config.value = cfg
        Prefs.saveServer(context, cfg)
    }

    /** Load (or reload) the on-device music library, or the chosen folder. */
    fun refreshLibrary(context: Context) {
        val folder = customFolder.value
        // The query runs on the calling thread. Only setCustomFolder moves the folder scan off the
        // UI thread.
        library.value = if (folder != null) FolderLibrary.queryFolder(context, folder)
                        else LibraryRepository.queryTracks(context)
        libraryScanned.value = true
        if (library.value.isEmpty()) {
            status.value = if (folder != null) "No audio files in that folder"
                else "No music found — check that the app may read audio files on this device"
        }
    }

    /** Use a folder the user picks instead of the whole device library. */
    fun setCustomFolder(context: Context, uri: String) {
        try {
            // A persisted read grant keeps the folder readable after restart. Failures are ignored
            // and the scan still runs.
            context.contentResolver.takePersistableUriPermission(
                Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}
        FolderLibrary.saveFolder(context, uri)
        customFolder.value = uri
        // The tree scan can be slow on a big folder — keep it off the UI thread.
        Thread {
            val tracks = FolderLibrary.queryFolder(context, uri)
            main.post {
                library.value = tracks
                libraryScanned.value = true
                status.value = if (tracks.isEmpty()) "No audio files in that folder"
                    else "${tracks.size} tracks loaded from folder"
            }
        }.apply { isDaemon = true }.start()
    }

    fun clearCustomFolder(context: Context) {
        FolderLibrary.saveFolder(context, null)
        customFolder.value = null
        refreshLibrary(context)
        status.value = "Back to the device library"
    }

    // ---------- Broadcast control ----------

    fun startBroadcast(context: Context) {
        // Returns early while already on air or connecting, so repeated taps or scheduled starts
        // send only one START.
        if (onAir.value || connecting.value) return
        cancelPlaybackNotification(context)
        stopPreview() // the broadcast engine takes over the player
        // Without headphones the speaker would bleed into the mic, so turn
        // local monitoring off.
        muteMonitorWithoutHeadphones(context)
        // connecting blocks repeat starts and the schedule's go-live until state changes
        // elsewhere.
        connecting.value = true
        status.value = "Connecting to ${config.value.host}…"
        val i = Intent(context, BroadcastService::class.java)
            .setAction("com.dev.broadcaststudio.START")
        // The service handles the START action. The session it creates reaches this object through
        // attachSession.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i)
        else context.startService(i)
    }

    fun stopBroadcast(context: Context) {
        val i = Intent(context, BroadcastService::class.java)
            .setAction("com.dev.broadcaststudio.STOP")
        // Stopping goes through startService with the STOP action. onAir and the engine are
        // cleared later via detachSession.
        context.startService(i)
    }

    /** Called from the service once it has a live session + engine. */
    fun attachSession(s: BroadcastSession) {
        session = s
        // Headphones are checked again here because the output route may have changed since
        // startBroadcast.
        appContext?.let { muteMonitorWithoutHeadphones(it) }
        engine = s.engine
        engine?.let { wireEngine(it) }
        // A scheduled block that records could not start it before its broadcast was live.
        if (schedules.value.firstOrNull { it.id == activeScheduleId }?.record == true && !recording.value) appContext?.let { toggleRecording(it) }
        // The new engine starts silent; resume the current track where it was.
        val idx = queueIndex.value
        val list = queue.value
        // The current track is handed to the new engine together with the saved position. For
        // example, trackPosition 95000 asks playTrack to start at 1:35.
        if (idx in list.indices) {
            val path = list[idx].path
            val at = trackPosition.value
            // engine is read again on the executor, so a detach that happens before the task runs
            // turns it into a no-op.
            playback.execute { engine?.playTrack(path, at) }
            s.sendMetadata(list[idx].displayName())
        }
    }

    fun detachSession() {
        // Clearing the session does not start a preview engine. Music resumes only on the next
        // play action.
        session = null; engine = null
        onAir.value = false; recording.value = false
    }

    /** The engine currently driving audio, live broadcast or preview. */
    fun activeEngine(): AudioEngine? = engine ?: previewEngine

    /**
     * Start the engine that plays tracks. When on-air is already running we
     * reuse its engine (and its encoder gets the audio); otherwise we spin up
     * the internal preview engine so music works without going live.
     */
    private fun ensurePlaybackEngine(context: Context): AudioEngine? {
        // The broadcast engine always takes priority. A running preview engine is reused as is.
        engine?.let { return it }
        // A preview engine that is no longer running is stopped and replaced.
        previewEngine?.let { if (it.running) return it }
        previewEngine?.stop()
        // The sample rate is clamped to 8000..48000, so 96000 becomes 48000. Construction-time
        // errors are posted to the status line.
        val e = AudioEngine(config.value.sampleRate.coerceIn(8000, 48000), false, context.applicationContext).apply { onError = { msg ->
            main.post { status.value = "Audio error: $msg" }
        } }
        // If start() fails, previewEngine keeps its old value and null is returned, so callers
        // bail out.
        if (!e.start()) {
            status.value = "Could not start the audio output"
            return null
        }
        previewEngine = e
        // Keep playback running while the app is in the background.
        startPlaybackService(context)
        wireEngine(e)
        return e
    }

    fun stopPreview() {
        // Levels are zeroed because the meters would otherwise freeze at their last values once
        // the preview engine's callbacks stop.
        appContext?.let { stopPlaybackService(it) }
        previewEngine?.stop(); previewEngine = null
        micLevel.value = 0f; musicLevel.value = 0f; outLevel.value = 0f
    }

    fun wireEngine(e: AudioEngine) {
        // Engine callbacks come from outside the main thread, so each one posts to main before
        // touching Compose state.
        e.onLevels = { mic, music, out ->
            main.post {
                micLevel.value = mic; musicLevel.value = music
                outLevel.value = out
            }
        }
        e.onTrackPosition = { pos, dur ->
            main.post { trackPosition.value = pos; trackDuration.value = dur }
        }
        // Track end is routed through handleTrackEnd, which decides between the next ad, an ad
        // break or the next track.
        e.onTrackEnded = { main.post { handleTrackEnd() } }
        e.onError = { msg -> main.post { status.value = "Audio error: $msg" } }
        // Anything already loaded should be audible on the new engine.
        pushPads(e)
        // A fresh engine starts from its own defaults, so the pads and the whole mixer state are
        // pushed immediately.
        pushMixer()
    }

    /** Whether audio output currently goes to headphones (wired, USB or Bluetooth). */
    fun hasHeadphones(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return false
            val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Only these four output types count. The built-in speaker and earpiece do not.
            outputs.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
        } catch (_: Exception) { false }
    }

    /** Turn local monitoring off when no headphones are connected. */
    private fun muteMonitorWithoutHeadphones(context: Context) {
        // This only ever turns monitoring off. Reconnecting headphones does not turn it back on.
        if (hasHeadphones(context)) return
        if (monitorEnabled.value) {
            monitorEnabled.value = false
            pushMixer()
            status.value = "On air — local monitoring off so the speaker cannot bleed into the mic"
        }
    }

    /** Push the current mixer state to every live engine. */
    fun pushMixer() {
        // Both engines can exist at the same moment, and each receives the full mixer and DSP
        // state.
        listOfNotNull(engine, previewEngine).forEach { e ->
            e.micGain = micGain.value; e.musicGain = musicGain.value
            e.micMuted = micMuted.value; e.musicMuted = musicMuted.value
            e.monitorMode = monitorMode.value
            e.monitorEnabled = monitorEnabled.value
            e.monitorGain = monitorLevel.value
            e.systemAgcEnabled = systemAgc.value
            e.systemNsEnabled = systemNoiseSuppress.value
            e.settings = dsp.value
        }
    }

    /** The phone's own mic AGC, saved and pushed to the running engines. */
    fun setSystemAgc(on: Boolean) {
        systemAgc.value = on
        appContext?.let { Prefs.edit(it).putBoolean("system_agc", on).apply() }
        pushMixer()
    }

    /** The phone's own mic noise suppressor, saved and pushed to the running engines. */
    fun setSystemNoiseSuppress(on: Boolean) {
        systemNoiseSuppress.value = on
        appContext?.let { Prefs.edit(it).putBoolean("system_ns", on).apply() }
        pushMixer()
    }

    fun setMonitorLevel(value: Float) {
        // Values outside 0..1 are clamped, so 1.4 becomes 1.0.
        monitorLevel.value = value.coerceIn(0f, 1f)
        engine?.monitorGain = monitorLevel.value; previewEngine?.monitorGain = monitorLevel.value
    }

    fun setSessionLimit(context: Context, minutes: Int) {
        // The value is clamped to 0..600 before it is stored, so -5 is saved as 0.
        sessionLimitMin.value = minutes.coerceIn(0, 600)
        Prefs.edit(context).putInt("session_limit", sessionLimitMin.value).apply()
    }

    /**
     * Applied to both engines directly, without the rest of pushMixer.
     */
    fun updateDsp(new: DspSettings) { dsp.value = new; engine?.settings = new; previewEngine?.settings = new }

    // ---------- Playlist playback ----------

    /** Start playing the track at [index] in the queue. */
    fun playIndex(context: Context, index: Int, autoFill: Boolean = true) {
        // A manual change of track always ends an ad break.
        clearAdState()
        // With an empty queue, autoFill decides whether the library may fill it. Scheduled and
        // resume calls pass false and simply return.
        if (queue.value.isEmpty()) {
            if (!autoFill) return
            if (!ensureQueue(context)) return
        }
        val list = queue.value
        // An out-of-range index returns here, even right after the queue was filled.
        if (index !in list.indices) return
        // Music works without going live: ensurePlaybackEngine spins up the
        // preview engine whenever there is no active broadcast to drive.
        val e = ensurePlaybackEngine(context) ?: return
        queueIndex.value = index
        consecutiveFailures = 0 // a track started, so the failure run is over
        val track = list[index]
        trackStarted(context, track)
        status.value = if (onAir.value) "Playing on air" else "Preview (off air)"
        // Blocking work goes off the UI thread so music keeps flowing.
        playback.execute { e.playTrack(track.path) }
        // The queue is saved on every play so a restart restores it.
        LibraryRepository.saveQueue(context, list)
    }

    /** Move to the next track honouring the loop mode; a [skip] (Next) steps on even in ONE. */
    fun advance(skip: Boolean = false) {
        val list = queue.value
        if (list.isEmpty()) return
        var idx = queueIndex.value
        // SHUFFLE picks a random other index, OFF steps forward without wrapping, ONE repeats the
        // same index (a skip wraps as ALL does), and ALL wraps. For example, with 5 tracks ALL goes
        // from 4 to 0.
        idx = when (if (skip && loopMode.value == "ONE") "ALL" else loopMode.value) {
            "SHUFFLE" -> {
                // Random, never the track that is already playing.
                if (list.size <= 1) 0 else {
                    // The loop redraws until the pick differs from the current index. With a
                    // negative current index, the first draw always succeeds.
                    var n = idx; while (n == idx) n = (Math.random() * list.size).toInt()
                    n.coerceIn(list.indices)
                }
            }
            "OFF" -> idx + 1
            "ONE" -> { if (idx < 0) idx = 0; idx }
            else -> if (idx < 0) 0 else (idx + 1) % list.size
        }
        // In OFF mode, passing the last track clears the title and stops advancing, and the engine
        // is not asked to play anything.
        if (idx !in list.indices) { nowPlaying.value = ""; return }
        queueIndex.value = idx
        val track = list[idx]
        trackStarted(appContext, track)
        // Without an engine, the state still moves to the new track but nothing plays.
        activeEngine()?.let { e ->
            playback.execute { e.playTrack(track.path) }
        }
    }

    /** Step back one track (wraps to the end). */
    fun previousTrack() {
        val list = queue.value
        if (list.isEmpty()) return
        // At index 0 or below, the index wraps to list.size and then steps back one. For example,
        // with 5 tracks, 0 goes to 4.
        var idx = if (queueIndex.value <= 0) list.size else queueIndex.value
        idx -= 1
        queueIndex.value = idx
        val track = list[idx]
        trackStarted(appContext, track)
        activeEngine()?.let { e ->
            playback.execute { e.playTrack(track.path) }
        }
    }

    /**
     * What every track start does, from playIndex, advance or previousTrack: the jingle count, now
     * playing and progress, history, the play log and stream metadata.
     */
    private fun trackStarted(context: Context?, track: Track) {
        // With jingleEvery 3 the counter reaches 3 on the third start, fires pad 0 (shown as
        // pad 1), and resets to 0.
        if (jingleEvery.value > 0) {
            tracksSinceJingle++
            if (tracksSinceJingle >= jingleEvery.value) {
                tracksSinceJingle = 0
                try { activeEngine()?.pads?.trigger(0) } catch (_: Exception) {}
            }
        }
        nowPlaying.value = track.displayName()
        trackPosition.value = 0L; trackDuration.value = track.durationMs
        musicPaused.value = false
        recordHistory(track)
        context?.let { appendPlaylog(it, track) }
        session?.sendMetadata(track.displayName())
    }

    fun playOrPause(context: Context) {
        // Returns only when the queue is empty and ensureQueue cannot fill it from the library.
        if (queue.value.isEmpty() && !ensureQueue(context)) return
        // Resume a paused track or start from the top.
        if (queueIndex.value >= 0 && nowPlaying.value.isNotBlank()) {
            // A track is already loaded, so this only flips between pause and resume.
            togglePause(); return
        }
        // Nothing is loaded yet, so playback starts from the first track.
        playIndex(context, 0, autoFill = false)
    }

    fun next(context: Context) {
        clearAdState()
        if (queue.value.isEmpty() && !ensureQueue(context)) return
        // With no track selected, next and previous both start from track 0 instead of stepping.
        if (queueIndex.value < 0) { playIndex(context, 0, autoFill = false); return }
        advance(skip = true)
    }

    fun previous(context: Context) {
        clearAdState()
        if (queue.value.isEmpty() && !ensureQueue(context)) return
        if (queueIndex.value < 0) { playIndex(context, 0, autoFill = false); return }
        previousTrack()
    }

    /** Cancel a running ad break and any ads still waiting to play. */
    private fun clearAdState() {
        // Only writes when there is something to clear, which avoids needless state recomposition.
        if (adPlaying.value || adQueue.isNotEmpty()) {
            adPlaying.value = false
            adQueue.clear()
        }
    }

    private fun ensureQueue(context: Context): Boolean {
        if (queue.value.isNotEmpty()) return true
        if (library.value.isEmpty()) {
            status.value = "No music found — allow the app to read audio files, then scan in Library"
            return false
        }
        // No queue yet: put the whole device library in it (capped) so play works.
        val lib = library.value.take(200)
        // The queue is capped at the first 200 library tracks and saved, so a 500-track library
        // queues 200.
        queue.value = lib; LibraryRepository.saveQueue(context, lib)
        status.value = "Queue filled with ${lib.size} tracks from this device"
        return true
    }

    fun togglePause() {
        // With nothing loaded, or no engine left once a broadcast has ended, the current or first
        // track is started, but only when appContext is set.
        val e = activeEngine()
        if (nowPlaying.value.isBlank() || queueIndex.value < 0 || e == null) {
            // Nothing loaded or nothing playing it: start from the current (or first) track.
            val ctx = appContext
            if (ctx != null) playIndex(ctx, queueIndex.value.coerceAtLeast(0), autoFill = false)
            return
        }
        // The engine is resumed or paused before the flag changes, keeping the flag in step with
        // the engine.
        if (musicPaused.value) { e.resumeMusic(); musicPaused.value = false }
        else { e.pauseMusic(); musicPaused.value = true }
    }

    /** Called when a track or ad finishes playing. */
    internal fun handleTrackEnd() {
        // Ending an ad plays the next one, or returns to music; ads never count
        // as music played.
        if (adPlaying.value) {
            // During a break, the next queued ad plays. When none remain, the break ends and music
            // continues with advance.
            if (adQueue.isNotEmpty()) playNextAd()
            else { adPlaying.value = false; nowPlaying.value = ""; advance() }
            return
        }
        // Credit is the track's full length from trackDuration. For example, a 240000 ms track
        // adds 240 s.
        val sec = trackDuration.value / 1000.0
        if (sec > 0) musicPlayedSec += sec
        musicMinutesPlayed.value = (musicPlayedSec / 60.0).toInt()
        // An ad break is due once enough music has played since the last one.
        if (adEnabled.value && ads.value.isNotEmpty() &&
            musicPlayedSec >= adBlockMinutes.value * 60.0
        ) {
            // With 20-minute blocks the threshold is 1200 s, so five 4-minute tracks start a break
            // when the fifth ends.
            startAdBreak()
        } else {
            advance()
        }
    }

    /** Automatic jingle insertion: play the track in pad 1 every N songs. */
    private var tracksSinceJingle = 0
    /**
     * The counter is reset so the new interval starts from zero.
     */
    fun setJingleEvery(context: Context, every: Int) {
        jingleEvery.value = every; Prefs.edit(context).putInt("jingle_every", every).apply()
        tracksSinceJingle = 0
    }

    /** Auto-failover backup server. */
    fun setBackupServer(context: Context, host: String, port: Int) {
        // Host and port are saved together in one editor commit.
        backupHost.value = host; backupPort.value = port
        Prefs.edit(context).putString("backup_host", host).putInt("backup_port", port).apply()
    }

    /** Ad break window, 24h "HH:mm" strings. */
    fun setAdWindow(context: Context, start: String, end: String) {
        // Stored as given. startAdBreak compares these values as strings, so they must be
        // zero-padded 24h HH:mm.
        adWindowStart.value = start; adWindowEnd.value = end
        Prefs.edit(context).putString("ad_win_start", start).putString("ad_win_end", end).apply()
        status.value = "Ad window $start - $end"
    }

    // -------- Ad breaks --------
    // Seconds of music (by track length) played since the last ad break.
    private var musicPlayedSec = 0.0

    private fun startAdBreak() {
        // Honour the ad time window before deciding anything else.
        val nowHm = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        val ws = adWindowStart.value; val we = adWindowEnd.value
        // Inside the window when end is after start (e.g. 08-20); otherwise the
        // window wraps midnight (e.g. 22-06) and we are inside when outside the gap.
        val inWindow = if (we > ws) nowHm >= ws && nowHm < we
            else !(nowHm < ws && nowHm >= we)
        // Outside the window the counter resets, so the next break waits a full block after the
        // window reopens.
        if (!inWindow) { musicPlayedSec = 0.0; advance(); return }
        val list = ads.value.filter { it.isNotBlank() }
        // Blank entries are skipped. If only blanks remain, music continues with no break.
        if (list.isEmpty()) { advance(); return }
        // Fill this break with `adsPerBreak` ads, rotating round-robin.
        adQueue.clear()
        // The count is clamped to 1..5 even if a stored value falls outside that range.
        val n = adsPerBreak.value.coerceIn(1, 5)
        // With ads [A, B, C], two per break and a rotation of 0, this break plays A and B and the
        // next one starts with C, then A.
        repeat(n) { adQueue.addLast(list[adRotation % list.size]); adRotation++ }
        // The counters reset when the break starts, not when it ends.
        musicPlayedSec = 0.0; musicMinutesPlayed.value = 0
        adPlaying.value = true
        playNextAd()
    }

    private fun playNextAd() {
        // An empty queue returns without touching adPlaying. handleTrackEnd ends the break itself.
        val path = adQueue.removeFirstOrNull() ?: return
        // Without an engine the break is dropped, and the queued ads stay until the next
        // clearAdState.
        val e = activeEngine() ?: run { adPlaying.value = false; return }
        nowPlaying.value = "Ad: ${path.substringAfterLast('/')}"
        // Listeners see a generic "Advertisement" title instead of the file name.
        session?.sendMetadata("Advertisement")
        musicPaused.value = false
        playback.execute { e.playTrack(path) }
    }

    /** Manually trigger the next ad break now (test / operator button). */
    fun playAdNow() {
        // The ad time window still applies inside startAdBreak, so outside it this simply advances
        // the music.
        if (ads.value.isEmpty()) { status.value = "Add at least one ad file first"; return }
        if (adPlaying.value) return
        startAdBreak()
    }

    fun addAd(context: Context, uri: String) {
        if (uri.isBlank()) return
        // distinct keeps the same uri from entering the rotation twice.
        val updated = (ads.value + uri).distinct()
        ads.value = updated
        PlaylistStore.saveAds(context, updated)
        status.value = "Ad added — ${updated.size} in rotation"
    }

    fun removeAd(context: Context, uri: String) {
        val updated = ads.value.filterNot { it == uri }
        ads.value = updated
        PlaylistStore.saveAds(context, updated)
    }

    fun setAdEnabled(context: Context, enabled: Boolean) {
        adEnabled.value = enabled
        // Turning ads off clears the accumulated music time, so re-enabling them starts a fresh
        // block.
        if (!enabled) { musicPlayedSec = 0.0; musicMinutesPlayed.value = 0 }
        saveAdSettings(context)
    }

    fun setAdBlockMinutes(context: Context, minutes: Int) {
        adBlockMinutes.value = minutes.coerceIn(1, 180); saveAdSettings(context)
    }

    fun setAdsPerBreak(context: Context, count: Int) {
        adsPerBreak.value = count.coerceIn(1, 5); saveAdSettings(context)
    }

    private fun saveAdSettings(context: Context) {
        Prefs.edit(context).putBoolean("ad_enabled", adEnabled.value)
            .putInt("ad_block", adBlockMinutes.value)
            .putInt("ad_per_break", adsPerBreak.value).apply()
    }

    // ---------- Playlog ----------

    /** Append "time,title,artist" to the on-device play log. */
    private fun appendPlaylog(context: Context, track: Track) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            // Commas and newlines in the title and artist become spaces, so every line keeps
            // exactly three CSV columns.
            val line = "$ts,${track.displayName().replace(",", " ").replace("\n", " ")},${track.artist?.replace(",", " ")?.replace("\n", " ") ?: ""}\n"
            // appendText creates the file on first use. Write failures are ignored so playback is
            // never interrupted.
            File(context.filesDir, "playlog.csv").appendText(line)
        } catch (_: Exception) {}
    }

    /** Export the play log CSV to a user-chosen file. */
    fun exportPlaylog(context: Context, uri: Uri): Boolean {
        return try {
            val src = File(context.filesDir, "playlog.csv")
            // A missing log file returns false before any output stream is opened.
            if (!src.exists()) { status.value = "Playlog is empty"; return false }
            context.contentResolver.openOutputStream(uri)?.use { os ->
                os.write("time,title,artist\n".toByteArray(Charsets.UTF_8))
                os.write(src.readBytes())
            }
            status.value = "Playlog exported"
            true
        } catch (e: Exception) { status.value = "Export failed: ${e.message}"; false }
    }

    // ---------- History / recording ----------

    private fun recordHistory(track: Track) {
        val ctx = appContext ?: return
        // HistoryStore.push returns the updated list, which replaces the state. The call is
        // skipped before init.
        history.value = HistoryStore.push(ctx, history.value, track)
    }

    fun toggleRecording(context: Context) {
        // Recording archives the live on-air stream, so it can only start after
        // the operator has gone on air.
        val s = session
        // Without a session, recording cannot start or stop, even if the recording flag is stale.
        if (s == null) {
            status.value = "Go on air first — recording archives the live stream"
            return
        }
        if (recording.value) {
            // The flag is cleared even when stopRecording returns null. Only a non-null file
            // updates lastRecording and the list.
            val f = s.stopRecording()
            recording.value = false
            if (f != null) {
                lastRecording.value = f.absolutePath
                refreshRecordings(context)
                status.value = "Saved ${f.name}"
            }
        } else {
            // The recording's file name is shown in the status line while recording runs.
            val f = s.startRecording()
            recording.value = true
            status.value = "Recording to ${f.name}"
        }
    }

    fun refreshRecordings(context: Context) {
        recordings.value = HistoryStore.listRecordings(context)
    }

    fun deleteRecording(context: Context, recording: Recording) {
        // Delete failures are ignored, and the list is re-read from storage either way.
        try { recording.file.delete() } catch (_: Exception) {}
        refreshRecordings(context)
    }

    fun renamePlaylist(context: Context, id: String, name: String) {
        playlists.value = playlists.value.map {
            // A blank new name keeps the old one.
            if (it.id == id) it.copy(name = name.ifBlank { it.name }) else it
        }
        PlaylistStore.save(context, playlists.value)
    }

    fun addTrackToPlaylist(context: Context, id: String, track: Track) {
        playlists.value = playlists.value.map {
            // A track already in the playlist (same id) is not added again, but the status still
            // says it was added.
            if (it.id == id && it.tracks.none { t -> t.id == track.id }) it.copy(tracks = it.tracks + track) else it
        }
        PlaylistStore.save(context, playlists.value)
        status.value = "Added to playlist"
    }

    fun removeTrackFromPlaylist(context: Context, id: String, trackId: Long) {
        playlists.value = playlists.value.map {
            if (it.id == id) it.copy(tracks = it.tracks.filterNot { t -> t.id == trackId }) else it
        }
        PlaylistStore.save(context, playlists.value)
    }

    /** Skip the rest of the ad break and continue with the next track. */
    fun skipAd() {
        // Returns unless a break is playing. Otherwise the remaining ads are dropped and music
        // continues.
        if (!adPlaying.value) return
        adQueue.clear()
        adPlaying.value = false
        nowPlaying.value = ""
        advance()
        status.value = "Ad skipped"
    }

    // ---------- On-air scheduler ----------

    fun setSchedule(context: Context, enabled: Boolean, start: String, stop: String) {
        scheduleEnabled.value = enabled
        // Start and stop are normalised before being stored, so invalid input falls back to 09:00
        // and 12:00.
        scheduleStart.value = normaliseTime(start, "09:00")
        scheduleStop.value = normaliseTime(stop, "12:00")
        Prefs.edit(context).putBoolean("schedule_on", enabled)
            .putString("schedule_start", scheduleStart.value)
            .putString("schedule_stop", scheduleStop.value).apply()
    }

    /** Coerce typed input to a valid zero-padded "HH:mm" (24h), else fallback. */
    private fun normaliseTime(value: String, fallback: String): String {
        // "9:05" passes and becomes "09:05". "9:5" fails because minutes need two digits, and
        // "24:00" fails the range check below.
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(value.trim()) ?: return fallback
        val h = m.groupValues[1].toIntOrNull() ?: return fallback
        val mi = m.groupValues[2].toIntOrNull() ?: return fallback
        if (h !in 0..23 || mi !in 0..59) return fallback
        return "%02d:%02d".format(h, mi)
    }

    /** Decide what the on-air schedule wants now: "start", "stop" or nothing. */
    fun scheduleDecision(nowHm: String): String? {
        if (!scheduleEnabled.value) return null
        // Matches only the exact minute, so the caller must poll at least once a minute or it
        // misses the start.
        if (nowHm == scheduleStart.value && !onAir.value && !connecting.value) return "start"
        if (nowHm == scheduleStop.value && onAir.value) return "stop"
        return null
    }

    /** Record the current listener count into 30-day history. */
    fun recordListeners(context: Context, count: Int) {
        // Negative counts are dropped before anything is recorded.
        if (count < 0) return
        ListenerHistory.record(context, count)
        listenerChart.value = ListenerHistory.last30(context)
    }

    // ---------- Buffer + station profiles ----------

    /** Buffer in seconds (1–4). Takes effect on the next on-air. */
    fun setBufferSeconds(context: Context, seconds: Int) {
        // Values outside 1..4 are clamped, so 0 becomes 1 and 10 becomes 4.
        bufferSeconds.value = seconds.coerceIn(1, 4)
        Prefs.edit(context).putInt("buffer_sec", bufferSeconds.value).apply()
        status.value = "Buffer set — takes effect on the next broadcast"
    }

    /** Save the current config as a named station profile (max 5). */
    fun saveProfile(context: Context) {
        val cfg = config.value
        if (cfg.host.isBlank()) { status.value = "Fill in the server details first"; return }
        // Profiles are keyed by station name, so saving an existing name replaces that profile and
        // moves it to the end of the list; the newest five are kept.
        val others = profiles.value.filterNot { it.stationName == cfg.stationName }
        val updated = (others + cfg).takeLast(ProfileStore.MAX)
        profiles.value = updated
        ProfileStore.save(context, updated)
        status.value = "Saved station “${cfg.stationName}”"
    }

    fun applyProfile(context: Context, index: Int) {
        // An invalid index does nothing.
        val p = profiles.value.getOrNull(index) ?: return
        config.value = p
        Prefs.saveServer(context, p)
        status.value = "Loaded “${p.stationName}”"
    }

    fun deleteProfile(context: Context, index: Int) {
        val updated = profiles.value.toMutableList()
        // An out-of-range index leaves the list and the store untouched.
        if (index !in updated.indices) return
        updated.removeAt(index)
        profiles.value = updated
        ProfileStore.save(context, updated)
    }

    /** Write the diagnostics log to a file; returns the path. */
    fun saveDiagnostics(context: Context): String? {
        // Reports success or failure on the status line and returns the file's absolute path, or
        // null.
        val f = Diag.saveToFile(context)
        status.value = if (f != null) "Log saved to ${f.name}" else "Could not write the log"
        return f?.absolutePath
    }

    /** Replace the queue. */
    fun setQueue(context: Context, tracks: List<Track>) {
        queue.value = tracks
        // The index is kept only while it still fits. For example, index 7 with a new 5-track
        // queue becomes -1.
        if (queueIndex.value >= tracks.size) queueIndex.value = -1
        LibraryRepository.saveQueue(context, tracks)
    }

    // ---------- Player helpers ----------

    /** Human "00:42" / "1:02:15" for progress readouts. */
    fun formatTime(ms: Long): String {
        // Negative input shows as 00:00. For example, 3735000 ms gives 1:02:15 and 42000 ms gives
        // 00:42.
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
