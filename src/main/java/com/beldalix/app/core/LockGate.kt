/*
 * Keeps the pushed flags in @Volatile fields, so a write made on one thread is visible to later
 * reads on any other without locking.
 */
package com.beldalix.app.core

/** RuleEngine.state() 推送的锁定标志 */
object LockGate {
    @Volatile private var shouldLock = false
    @Volatile private var blockSettings = false
    @Volatile private var lastUpdate = 0L

    /** 本程序中没有任何入口开启绕过 */
    fun isBypassed() = false

    fun setShouldLock(value: Boolean) { shouldLock = value }
    fun setBlockSettings(value: Boolean) { blockSettings = value }
    fun setLastUpdate(ts: Long) { lastUpdate = ts }
}
