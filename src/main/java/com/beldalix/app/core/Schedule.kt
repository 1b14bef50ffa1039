/*
 * Turns the schedule rule into windows measured in minutes after local midnight. It then answers
 * whether a moment falls inside one and when the next one opens.
 */
package com.beldalix.app.core

import java.util.Calendar

import org.json.JSONObject

/** schedule_json：{"windows":[{"days":[1,2,3,4,5],"start":"19:00","end":"20:30"}]}，1=周一…7=周日，本地时间 */
object Schedule {
    class Window(val days: List<Int>, val start: Int, val end: Int)

    fun parse(json: String): List<Window> {
        val arr = JSONObject(json).optJSONArray("windows") ?: return emptyList()
        return List(arr.length()) { i ->
            val w = arr.getJSONObject(i)
            val d = w.getJSONArray("days")
            Window(List(d.length()) { d.getInt(it) }, minutes(w.getString("start")), minutes(w.getString("end")))
        }
    }

    /**
     * "20:30" gives 20*60+30 = 1230; text without a colon or digits throws.
     */
    private fun minutes(hm: String) = hm.split(":").let { it[0].trim().toInt() * 60 + it[1].trim().toInt() }

    /**
     * Calendar numbers Sunday 1 to Saturday 7, so Sunday gives (1+5)%7+1 = 7 and Monday gives
     * (2+5)%7+1 = 1.
     */
    private fun day(c: Calendar) = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /** 没有时段视为始终在时段内 */
    fun inWindow(sched: List<Window>, now: Calendar): Boolean {
        val m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Start is inclusive and end is exclusive, so 20:30 falls outside a window ending at
        // 20:30.
        return sched.isEmpty() || sched.any { day(now) in it.days && m >= it.start && m < it.end }
    }

    /** 此后最近一个时段的开始时间；没有时段时为 0 */
    fun nextWindowTs(sched: List<Window>, now: Calendar): Long {
        // Eight days are scanned so that a weekly window that already started today is found again
        // one week later.
        for (ahead in 0..7) {
            val c = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, ahead); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val starts = sched.filter { day(c) in it.days }.map { w ->
                c.set(Calendar.HOUR_OF_DAY, w.start / 60); c.set(Calendar.MINUTE, w.start % 60); c.timeInMillis
            }.filter { it > now.timeInMillis }
            if (starts.isNotEmpty()) return starts.min()
        }
        return 0
    }
}
