/*
 * Keeps one epoch-millisecond deadline. An absent key reads as 0, which active and checkExpire
 * treat as no session.
 */
package com.beldalix.app.core

import android.content.Context

/** 观看时段：解锁截止时间保存在 SharedPreferences */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private fun until() = prefs.getLong("unlock_until", 0L)

    /** 时段未过期时在其截止时间上累加 */
    fun unlock(minutes: Int) {
        // Extending a live session adds to its end, so 10 minutes and then 5 minutes gives now
        // plus 15 minutes.
        val from = maxOf(until(), System.currentTimeMillis())
        prefs.edit().putLong("unlock_until", from + minutes * 60_000L).apply()
    }

    fun revoke() { prefs.edit().remove("unlock_until").apply() }

    fun active() = until() > System.currentTimeMillis()

    fun remainSec() = ((until() - System.currentTimeMillis()) / 1000).coerceAtLeast(0)

    /** 已过期的时段清除并记 expire 事件 */
    fun checkExpire(repo: Repository) {
        // The lower bound of 1 skips the absent key, and revoke removes the key, so each expiry is
        // logged once.
        if (until() in 1..System.currentTimeMillis()) { revoke(); repo.logEvent("expire", "") }
    }
}
