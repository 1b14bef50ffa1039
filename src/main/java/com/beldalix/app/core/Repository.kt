/*
 * Wraps the app's SQLite database with typed reads and writes for a question bank, key/value
 * rules, manual review records and an event log. Questions go in through addQuestion, with options
 * stored as JSON array text, and come back through rowToQuestion, which drawGroup and allQuestions
 * both use. drawGroup and recordAnswer form a practice loop. Each answer updates wrong_count,
 * extra_pool and due_at, and those columns decide which questions the next draw prefers. Review
 * and event listings are returned as JSON array strings rather than objects.
 */
package com.beldalix.app.core

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides db and asks it for readableDatabase or writableDatabase on each call.
 */
class Repository(private val db: Db) {

    // ---------- 题目 ----------
    fun countQuestions(): Int = db.readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM questions WHERE enabled=1", null
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * 抽一组题，分三步：
     *   1) 优先抽"错题优先池"（wrong_count>0）
     *   2) 其次抽"间隔复习"（due_at<=now）
     *   3) 剩余名额从全部启用题库随机补
     */
    fun drawGroup(size: Int, wrongFirst: Boolean, spaced: Boolean): List<Question> {
        // Steps run in order and each stops once out holds size questions, so earlier steps win.
        // For example, size 10 with 4 wrong and 20 due questions yields the 4 wrong ones, then up
        // to 6 due ones, earliest due_at first. Size 0 returns an empty list, and the result is
        // shorter than size when the enabled pool is small.
        val out = ArrayList<Question>(size)
        val r = db.readableDatabase

        // 1) 错题优先
        if (wrongFirst) {
            r.rawQuery(
                "SELECT * FROM questions WHERE enabled=1 AND wrong_count>0 ORDER BY wrong_count DESC LIMIT ?",
                arrayOf(size.toString())
            ).use { c -> while (c.moveToNext() && out.size < size) out.add(rowToQuestion(c)) }
        }
        // 2) 间隔复习
        if (spaced) {
            val now = System.currentTimeMillis()
            r.rawQuery(
                "SELECT * FROM questions WHERE enabled=1 AND due_at>0 AND due_at<=? ORDER BY due_at LIMIT ?",
                arrayOf(now.toString(), (size - out.size).toString())
            ).use { c -> while (c.moveToNext() && out.size < size) {
                // Step 2's query does not exclude rows step 1 took, so a question that is both
                // wrong and due is checked by id to avoid adding it twice.
                val id = c.getLong(c.getColumnIndexOrThrow("id"))
                if (out.none { it.id == id }) out.add(rowToQuestion(c))
            } }
        }
        // 3) 随机补齐（跳过已抽到的题）
        if (out.size < size) {
            // Up to size random picks: at most out.size of them are already drawn and skipped, so
            // the group is full unless the enabled pool is smaller than size.
            r.rawQuery(
                "SELECT * FROM questions WHERE enabled=1 ORDER BY RANDOM() LIMIT ?",
                arrayOf(size.toString())
            ).use { c -> while (c.moveToNext() && out.size < size) {
                val id = c.getLong(c.getColumnIndexOrThrow("id"))
                if (out.none { it.id == id }) out.add(rowToQuestion(c))
            } }
        }
        return out
    }

    /**
     * Always inserts as enabled and leaves wrong_count and due_at to the table's defaults. When a
     * constraint conflict makes the insert be ignored, it returns -1 instead of throwing.
     */
    fun addQuestion(q: Question): Long {
        val cv = ContentValues().apply {
            put("type", q.type); put("subject", q.subject); put("stars", q.stars)
            put("stem", q.stem); put("options", JSONArray(q.options).toString())
            put("answer", q.answer); put("analysis", q.analysis); put("enabled", 1)
        }
        return db.writableDatabase.insertWithOnConflict("questions", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Counts only rows actually inserted, so 5 questions with 2 ignored conflicts returns 3.
     */
    fun addQuestions(list: List<Question>): Int { var n=0; for (q in list) if (addQuestion(q) > 0) n++; return n }

    fun deleteQuestion(id: Long) {
        db.writableDatabase.delete("questions", "id=?", arrayOf(id.toString()))
    }

    /**
     * A disabled question still appears in allQuestions and reviewById but is skipped by
     * countQuestions and every drawGroup query.
     */
    fun setEnabled(id: Long, enabled: Boolean) {
        val cv = ContentValues().apply { put("enabled", if (enabled) 1 else 0) }
        db.writableDatabase.update("questions", cv, "id=?", arrayOf(id.toString()))
    }

    /**
     * Expects a cursor positioned on a questions row with all columns. It parses options back from
     * the JSON array addQuestion wrote, and enabled is true only for the value 1.
     */
    fun rowToQuestion(r: Cursor): Question = Question(
        id = r.getLong(r.getColumnIndexOrThrow("id")),
        type = r.getString(r.getColumnIndexOrThrow("type")),
        subject = r.getString(r.getColumnIndexOrThrow("subject")),
        stars = r.getInt(r.getColumnIndexOrThrow("stars")),
        stem = r.getString(r.getColumnIndexOrThrow("stem")),
        options = JSONArray(r.getString(r.getColumnIndexOrThrow("options"))).let { a -> List(a.length()) { a.getString(it) } },
        answer = r.getString(r.getColumnIndexOrThrow("answer")),
        analysis = r.getString(r.getColumnIndexOrThrow("analysis")),
        enabled = r.getInt(r.getColumnIndexOrThrow("enabled")) == 1,
        wrongCount = r.getInt(r.getColumnIndexOrThrow("wrong_count")),
        dueAt = r.getLong(r.getColumnIndexOrThrow("due_at"))
    )

    /**
     * Works from the wrongCount and dueAt carried in q, not from a fresh read, so a stale q yields
     * a new count based on its old value.
     */
    fun recordAnswer(q: Question, correct: Boolean) {
        // wrong_count：答错 +1，答对 -1（限制在 0..99）。做错进入错题优先池；连续答对会逐步移出
        val delta = if (correct) -1 else 1
        // For example, wrongCount 0 answered correctly stays 0, and 99 answered wrongly stays 99.
        val newCount = (q.wrongCount + delta).coerceIn(0, 99)
        db.writableDatabase.execSQL(
            "UPDATE questions SET wrong_count=? WHERE id=?", arrayOf(newCount.toString(), q.id.toString())
        )
        // extra_pool：答错 -> 加入；答对 -> 移除
        if (!correct) {
            val cv = ContentValues().apply { put("qid", q.id) }
            db.writableDatabase.insertWithOnConflict("extra_pool", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            db.writableDatabase.delete("extra_pool", "qid=?", arrayOf(q.id.toString()))
        }
        // 间隔复习：答对 -> 后推3天；答错 -> 立即可复习（不早于当前时间）
        if (q.dueAt > 0 || newCount == 0) {
            val nextDue = if (correct) System.currentTimeMillis() + 3 * 24 * 3600_000L
                          else System.currentTimeMillis() - 3600_000L
            db.writableDatabase.execSQL(
                "UPDATE questions SET due_at=? WHERE id=?",
                arrayOf(nextDue.coerceAtLeast(System.currentTimeMillis()).toString(), q.id.toString())
            )
        }
    }

    /**
     * Counts every extra_pool row with no join to questions, so the enabled flag plays no part.
     */
    fun extraPoolSize(): Int = db.readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM extra_pool", null
    ).use { it.moveToFirst(); it.getInt(0) }

    // ---------- 规则 ----------
    fun getRule(key: String, default: String = ""): String = db.readableDatabase.rawQuery(
        "SELECT value FROM rules WHERE key=?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else default }

    /**
     * A missing key and a stored value that is not an integer, such as "abc", both give default.
     */
    fun getRuleInt(key: String, default: Int): Int = getRule(key, default.toString()).toIntOrNull() ?: default
    fun setRule(key: String, value: String) {
        val cv = ContentValues().apply { put("key", key); put("value", value) }
        // CONFLICT_REPLACE: a key that is already stored takes the new value.
        db.writableDatabase.insertWithOnConflict("rules", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }
    /**
     * Keeps the order in which SQLite returns rows.
     */
    fun allRules(): Map<String,String> = db.readableDatabase.rawQuery("SELECT key,value FROM rules", null)
        .use { c -> val m=LinkedHashMap<String,String>(); while(c.moveToNext()) m[c.getString(0)] = c.getString(1); m }

    // ---------- 复核 ----------
    fun addReview(qid: Long, stem: String, studentAnswer: String): Long {
        // Every new review starts as pending with its creation time. Score, verdict, feedback and
        // grader are not set here and are filled by gradeReview.
        val cv = ContentValues().apply {
            put("qid", qid); put("stem", stem); put("student_answer", studentAnswer)
            put("status", "pending"); put("ts", System.currentTimeMillis())
        }
        return db.writableDatabase.insert("reviews", null, cv)
    }
    /**
     * Moves a review to graded. An id that matches no row updates nothing and raises no error.
     */
    fun gradeReview(id: Long, score: Int, verdict: String, feedback: String, grader: String) {
        val cv = ContentValues().apply {
            put("score", score); put("verdict", verdict); put("feedback", feedback)
            put("grader", grader); put("status", "graded")
        }
        db.writableDatabase.update("reviews", cv, "id=?", arrayOf(id.toString()))
    }
    /**
     * Rows are filtered to a single status, so the CASE term ties and the newest ts comes first.
     * At most limit rows are returned.
     */
    fun listReviews(status: String, limit: Int = 100): String {
        return db.readableDatabase.rawQuery(
            "SELECT id,qid,stem,student_answer,score,verdict,feedback,grader,status,ts FROM reviews WHERE status=? " +
            "ORDER BY CASE WHEN status='pending' THEN 0 ELSE 1 END, ts DESC LIMIT ?",
            arrayOf(status, limit.toString())
        ).use { c ->
            val arr = JSONArray()
            while (c.moveToNext()) arr.put(JSONObject()
                .put("id", c.getLong(0)).put("qid", c.getLong(1)).put("stem", c.getString(2))
                .put("studentAnswer", c.getString(3)).put("score", c.getInt(4))
                .put("verdict", c.getString(5)).put("feedback", c.getString(6))
                .put("grader", c.getString(7)).put("status", c.getString(8)).put("ts", c.getLong(9)))
            arr.toString()
        }
    }

    /**
     * Returns null when no review has this id or when its question no longer exists.
     */
    fun reviewById(id: Long): Pair<Question, String>? {
        return db.readableDatabase.rawQuery(
            "SELECT qid, student_answer FROM reviews WHERE id=?", arrayOf(id.toString())
        ).use { c ->
            if (!c.moveToFirst()) return null
            val qid = c.getLong(0); val ans = c.getString(1)
            // Finds the question by scanning allQuestions, which includes disabled ones.
            val q = allQuestions().firstOrNull { it.id == qid } ?: return null
            q to ans
        }
    }

    fun allQuestions(): List<Question> = db.readableDatabase.rawQuery(
        "SELECT * FROM questions ORDER BY id DESC", null
    ).use { c -> val l=ArrayList<Question>(); while(c.moveToNext()) l.add(rowToQuestion(c)); l }

    fun logEvent(type: String, detail: String) = db.logEvent(type, detail)

    // ---------- 事件统计 ----------
    fun eventsSince(sinceTs: Long): String {
        // Returns at most the 500 newest events at or after sinceTs and drops older matches.
        return db.readableDatabase.rawQuery(
            "SELECT ts,type,detail FROM events WHERE ts>=? ORDER BY ts DESC LIMIT 500",
            arrayOf(sinceTs.toString())
        ).use { c ->
            val arr = JSONArray()
            while (c.moveToNext()) arr.put(JSONObject()
                .put("ts", c.getLong(0)).put("type", c.getString(1)).put("detail", c.getString(2)))
            arr.toString()
        }
    }
    /**
     * Matches type exactly, and sinceTs is inclusive.
     */
    fun countEventsSince(sinceTs: Long, type: String): Int {
        return db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM events WHERE ts>=? AND type=?",
            arrayOf(sinceTs.toString(), type)
        ).use { it.moveToFirst(); it.getInt(0) }
    }
    /** 今日（UTC 日界）unlock 事件 detail 中记录的分钟数之和 */
    fun todayWatchedMinutes(): Int {
        // Rounds now down to a whole multiple of 86,400,000 ms, the start of the current UTC day.
        // For example, 129,600,000 becomes 86,400,000.
        val start = System.currentTimeMillis() / 86_400_000L * 86_400_000L
        var sum = 0
        // Each detail is parsed as a whole number of minutes, and text that is not an integer adds
        // 0.
        db.readableDatabase.rawQuery(
            "SELECT detail FROM events WHERE ts>=? AND type='unlock'", arrayOf(start.toString())
        ).use { c -> while (c.moveToNext()) sum += c.getString(0).toIntOrNull() ?: 0 }
        return sum
    }
}
