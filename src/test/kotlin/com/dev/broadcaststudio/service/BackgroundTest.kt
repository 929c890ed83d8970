/*
 * The background entry points, each as the first thing a fresh process runs: the Quick Settings
 * tile starts the broadcast to the saved server and stops it, and the schedule alarms arm one
 * exact alarm per enabled rule and wake BroadcastService with schedule_tick.
 */
package com.dev.broadcaststudio.service

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.PlaylistSchedule
import com.dev.broadcaststudio.data.Prefs
import com.dev.broadcaststudio.data.ScheduleStore
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test resets StudioCore's flows by hand so nothing is loaded, drives the entry point
 * directly, then passes each recorded service start to a service that Robolectric builds.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun tileGoesLiveToTheSavedServerInAFreshProcessAndStops() {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) { server.accept().use { s ->    // a bare Icecast: takes the source, drains the audio
            val ins = s.getInputStream(); var head = ""
            // Reads byte by byte until the blank line that ends the source's request head.
            while (!head.endsWith("\r\n\r\n")) head += ins.read().toChar()
            s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray())
            // Draining keeps the socket buffer from filling while the broadcast streams; the loop
            // ends when the client closes the connection.
            while (ins.read(ByteArray(4096)) >= 0) Unit
        } }
        // The server goes only to Prefs while the next line empties the in-memory config, so the
        // status asserted later can name this port only if the saved server was loaded.
        Prefs.saveServer(app, ServerConfig(host = "127.0.0.1", port = server.localPort, password = "hackme", useMp3 = true))
        StudioCore.config.value = ServerConfig()    // a fresh process: nothing loaded yet
        // With both flags false, the tile's first click is a start rather than a stop.
        StudioCore.onAir.value = false; StudioCore.connecting.value = false
        val tile = Robolectric.buildService(BroadcastTileService::class.java).create().get()
        tile.onClick()
        // nextStartedService takes the intent Robolectric recorded; the service does not run until
        // it is built from that intent below.
        val start = shadowOf(app).nextStartedService
        assertEquals("com.dev.broadcaststudio.START", start.action)
        val svc = Robolectric.buildService(BroadcastService::class.java, start).create().startCommand(0, 1)
        // waitFor idles the main looper while the connection thread works, and fails with the
        // current status after 20 seconds.
        waitFor { StudioCore.onAir.value }
        assertEquals("On air at 127.0.0.1:${server.localPort}", StudioCore.status.value)
        // onStartListening refreshes the tile from current state, so STATE_ACTIVE follows from
        // onAir being true.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("com.dev.broadcaststudio.STOP", stop.action)
        // The STOP intent goes to the same service instance with start id 2, and onAir must be
        // false as soon as the call returns.
        svc.get().onStartCommand(stop, 0, 2)
        assertFalse(StudioCore.onAir.value)
        server.close()
    }

    @Test fun alarmsArmEachEnabledRuleAndTheReceiverWakesTheService() {
        // Only the start time and the enabled flag vary; the end time, days and the goLive and
        // record flags are shared.
        fun rule(start: String, on: Boolean) = PlaylistSchedule(playlistId = "p", start = start, end = "23:59",
            goLive = false, days = "135", record = false, enabled = on)
        StudioCore.connecting.value = false
        ScheduleStore.save(app, listOf(rule("07:30", true), rule("18:00", true), rule("12:00", false)))
        // With the in-memory list emptied, the receiver must read the rules from ScheduleStore
        // itself.
        StudioCore.schedules.value = emptyList()    // a fresh process: the receiver is the first to run
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        ScheduleAlarmReceiver().onReceive(app, Intent("com.dev.broadcaststudio.SCHEDULE_ALARM"))
        // Three rules, two of them enabled: two alarms, and the disabled 12:00 rule arms none.
        assertEquals(2, alarms.scheduledAlarms.size)
        // A window length of 0 marks an exact alarm, and each trigger time must still lie ahead of
        // now.
        assertTrue(alarms.scheduledAlarms.all { it.windowLengthMs == 0L && it.triggerAtMs > System.currentTimeMillis() })

        // Besides arming alarms, the receiver starts BroadcastService with the schedule_tick
        // action.
        val wake = shadowOf(app).nextStartedService
        assertEquals("schedule_tick", wake.action)
        val svc = Robolectric.buildService(BroadcastService::class.java, wake).create().startCommand(0, 1)
        // In this setup, handling the tick must end with the service stopping itself.
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }
}
