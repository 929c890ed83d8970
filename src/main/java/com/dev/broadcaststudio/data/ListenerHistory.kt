/*
 * Keeps the highest listener count seen each day, for the last 30 days, as one JSON object string
 * ("yyyy-MM-dd" -> count) in the shared preferences file. Each record drops the days older than
 * that window; last30 returns the kept days oldest first, labelled by their date.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ListenerHistory {
    private const val KEY = "listener_history"
    private const val DAYS = 30

    fun record(context: Context, count: Int) {
        val days = load(context)
        val today = day(0)
        days[today] = maxOf(days[today] ?: 0, count)
        val o = JSONObject()
        days.filterKeys { it >= day(DAYS - 1) }.forEach { (d, c) -> o.put(d, c) }
        Prefs.edit(context).putString(KEY, o.toString()).apply()
    }

    fun last30(context: Context): List<Pair<String, Int>> =
        load(context).filterKeys { it >= day(DAYS - 1) }.toSortedMap().map { it.key to it.value }

    private fun load(context: Context): MutableMap<String, Int> {
        val raw = Prefs.prefs(context).getString(KEY, null) ?: return mutableMapOf()
        return try {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { o.optInt(it) }.toMutableMap()
        } catch (_: Exception) { mutableMapOf() }
    }

    /** The date [back] days before today, as a sortable "yyyy-MM-dd" string. */
    private fun day(back: Int): String {
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }
}
