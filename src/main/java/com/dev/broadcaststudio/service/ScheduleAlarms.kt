/*
 * Arms one exact RTC_WAKEUP alarm per schedule rule, set for the rule's next start on an allowed
 * weekday. Each rule gets its own PendingIntent, so re-arming a rule replaces its earlier alarm.
 */
package com.dev.broadcaststudio.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dev.broadcaststudio.data.PlaylistSchedule
import java.util.Calendar

/**
 * Exact wall-clock alarms for playlist schedules. The alarm chain is re-armed after every
 * fire (see [ScheduleAlarmReceiver]).
 */
object ScheduleAlarms {

    fun canExact(context: Context): Boolean {
        // Before Android S, exact alarms need no special permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: false
    }

    /** Re-arm every enabled rule's next occurrence; cancels disabled rules. */
    fun rescheduleAll(context: Context, rules: List<PlaylistSchedule>) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        rules.forEach { rule ->
            val pi = pending(context, rule)
            // Cancelled first so that disabled rules lose any pending alarm and enabled ones are
            // replaced, not duplicated.
            am.cancel(pi)
            if (!rule.enabled) return@forEach
            val at = nextStart(rule.start, rule.days)
            try {
                // If exact alarms are denied with a SecurityException, this falls back to an
                // inexact alarm that still fires while idle.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (_: SecurityException) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (_: Exception) { /* best-effort */ }
        }
    }

    private fun pending(context: Context, rule: PlaylistSchedule): PendingIntent {
        val i = Intent(context, ScheduleAlarmReceiver::class.java).setAction("com.dev.broadcaststudio.SCHEDULE_ALARM")
            .putExtra("ruleId", rule.id)
        // The request code comes from the rule id, so the same rule always maps to the same
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(context, rule.id.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun nextStart(hhmm: String, days: String): Long {
        // A missing or non-numeric part becomes 0, so "7" means 07:00 and "" means midnight.
        val hr = hhmm.split(":").getOrNull(0)?.toIntOrNull() ?: 0
        val mn = hhmm.split(":").getOrNull(1)?.toIntOrNull() ?: 0
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hr); set(Calendar.MINUTE, mn); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // A start time already passed today moves to tomorrow; for example, "08:30" at 09:00
        // starts the search at tomorrow's 08:30.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1)
        // Find the next enabled weekday (1=Mon..7=Sun), bounded so malformed day lists can't loop.
        repeat(8) {
            val dow = cal.get(Calendar.DAY_OF_WEEK)  // Sun=1..Sat=7 -> ours Mon=1..Sun=7
            // Maps Calendar's Sunday-first numbering to 1=Mon..7=Sun, so Calendar's Monday (2)
            // becomes 1 and Sunday (1) becomes 7.
            val ours = if (dow == Calendar.SUNDAY) 7 else dow - 1
            // Days are matched by digit: "135" allows Monday, Wednesday and Friday.
            if (days.contains(ours.toString())) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Reached only when no digit in days matches any weekday; the result is then eight days
        // after the first candidate.
        return cal.timeInMillis
    }
}
