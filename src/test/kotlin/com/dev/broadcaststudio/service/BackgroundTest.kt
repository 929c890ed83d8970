/*
 * The background entry points: the Quick Settings tile starts and stops the broadcast, and the
 * schedule alarms arm one exact alarm per enabled rule and wake BroadcastService with schedule_tick.
 */
package com.dev.broadcaststudio.service

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.PlaylistSchedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun tileStartsAndStopsTheBroadcast() {
        StudioCore.onAir.value = false; StudioCore.connecting.value = false
        val tile = Robolectric.buildService(BroadcastTileService::class.java).create().get()
        tile.onClick()
        assertEquals("com.dev.broadcaststudio.START", shadowOf(app).nextStartedService.action)
        StudioCore.connecting.value = false; StudioCore.onAir.value = true
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals("com.dev.broadcaststudio.STOP", shadowOf(app).nextStartedService.action)
        StudioCore.onAir.value = false
    }

    @Test fun alarmsArmEachEnabledRuleAndTheReceiverWakesTheService() {
        fun rule(start: String, on: Boolean) = PlaylistSchedule(playlistId = "p", start = start, end = "23:59",
            goLive = false, days = "135", record = false, enabled = on)
        StudioCore.connecting.value = false
        StudioCore.schedules.value = listOf(rule("07:30", true), rule("18:00", true), rule("12:00", false))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        ScheduleAlarmReceiver().onReceive(app, Intent("com.dev.broadcaststudio.SCHEDULE_ALARM"))
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(alarms.scheduledAlarms.all { it.windowLengthMs == 0L && it.triggerAtMs > System.currentTimeMillis() })

        val wake = shadowOf(app).nextStartedService
        assertEquals("schedule_tick", wake.action)
        val svc = Robolectric.buildService(BroadcastService::class.java, wake).create().startCommand(0, 1)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }
}
