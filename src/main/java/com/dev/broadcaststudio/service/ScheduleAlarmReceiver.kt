/*
 * Receives a schedule alarm, wakes BroadcastService with the "schedule_tick" action, then re-arms
 * every rule so the alarm chain continues.
 */
package com.dev.broadcaststudio.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dev.broadcaststudio.StudioCore

/**
 * Fires at its rule's start time on a day the rule wants. Wakes the broadcast service,
 * then re-arms the next occurrence of every rule.
 */
class ScheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The alarm may be what starts the process: load the saved rules before re-arming them.
        StudioCore.init(context)
        val wake = Intent(context, BroadcastService::class.java).apply { action = "schedule_tick" }
        try {
            // From Android O on, a service started from a receiver must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(wake)
            else context.startService(wake)
        } catch (_: Exception) { /* service start is best-effort; re-arm below still matters */ }
        // Runs even when the service start failed, because each alarm fires only once and would
        // otherwise end the chain.
        ScheduleAlarms.rescheduleAll(context, StudioCore.schedules.value)
    }
}
