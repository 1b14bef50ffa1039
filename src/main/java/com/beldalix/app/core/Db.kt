/*
 * Creates the schema on first open and shares one helper per application context through get, so
 * ControlService and the tests reach the same database file. logEvent writes an events row
 * directly, stamped with the current epoch-millisecond time.
 */
package com.beldalix.app.core

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** 本地数据库：题库、错题池、规则、复核、事件 */
class Db private constructor(private val app: Context) : SQLiteOpenHelper(app, "beldalix.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // stem is UNIQUE, so no two questions can share the same text; wrong_count and due_at
        // start at 0.
        db.execSQL("CREATE TABLE questions(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, subject TEXT, " +
            "stars INTEGER, stem TEXT NOT NULL UNIQUE, options TEXT, answer TEXT, analysis TEXT, " +
            "enabled INTEGER DEFAULT 1, wrong_count INTEGER DEFAULT 0, due_at INTEGER DEFAULT 0)")
        // Holds one row per question id, and the primary key keeps an id from appearing twice.
        db.execSQL("CREATE TABLE extra_pool(qid INTEGER PRIMARY KEY)")
        db.execSQL("CREATE TABLE rules(key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE reviews(id INTEGER PRIMARY KEY AUTOINCREMENT, qid INTEGER, stem TEXT, " +
            "student_answer TEXT, score INTEGER, verdict TEXT, feedback TEXT, grader TEXT, status TEXT, ts INTEGER)")
        db.execSQL("CREATE TABLE events(ts INTEGER, type TEXT, detail TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun logEvent(type: String, detail: String) {
        val cv = ContentValues().apply { put("ts", System.currentTimeMillis()); put("type", type); put("detail", detail) }
        writableDatabase.insert("events", null, cv)
    }

    companion object {
        private var instance: Db? = null

        /** 每个进程（应用上下文）一个实例 */
        @Synchronized fun get(context: Context): Db {
            val app = context.applicationContext
            // Application contexts are compared by identity, so a different context replaces the
            // cached helper instead of reusing it.
            return instance?.takeIf { it.app === app } ?: Db(app).also { instance = it }
        }
    }
}
