/*
 * Handles each HTTP request by reading its body, matching the exact path and replying with an
 * asset page or JSON. Repository does the storage, and RuleEngine decides lock state, group draws,
 * scoring and unlock grants. onCreate must set repo and engine before server.start, because route
 * reads both on the server's own threads. Submitted answers go route → answer →
 * RuleEngine.evaluateGroup, and a passing group reaches unlock. A JSONException raised while
 * routing becomes a 400 reply.
 */
package com.beldalix.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status

import java.io.DataInputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 前台服务：在 8099 端口提供电视页、家长页和 JSON 接口 */
class ControlService : Service() {
    private lateinit var repo: Repository
    private lateinit var engine: RuleEngine
    private val server = object : NanoHTTPD(8099) {
        // Only JSONException is turned into a reply here. For example, posting "oops" to
        // /api/unlock makes JSONObject throw, and the client gets 400 with the parse message.
        override fun serve(session: IHTTPSession): Response = try {
            route(session)
        } catch (e: JSONException) {
            json(JSONObject().put("error", e.message), Status.BAD_REQUEST)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channel creation and this Notification.Builder constructor exist from API 26 on, so
        // older releases run the service without a foreground notification.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel("control", "控制服务", NotificationManager.IMPORTANCE_LOW))
            startForeground(1, Notification.Builder(this, "control").setContentTitle("答题解锁服务运行中")
                .setSmallIcon(android.R.drawable.ic_lock_lock).build())
        }
        repo = Repository(Db.get(this))
        engine = RuleEngine(this, repo)
        // Started last so repo and engine exist before the first request arrives; daemon=false
        // keeps the listener thread non-daemon.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }

    private fun route(s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // Read the whole body first: bytes left unread would be taken as the next request on the connection.
        val body = ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0)
            .also { DataInputStream(s.inputStream).readFully(it) }.toString(Charsets.UTF_8)
        // Parsing is deferred, so only routes that call obj() read the body as an object, and an
        // empty or non-object body fails with 400 only there.
        val obj = { JSONObject(body) }
        val post = s.method == NanoHTTPD.Method.POST
        // Matching uses the path without the query string. /api/group strips answer and analysis
        // from each drawn question before the TV gets it. /api/events without a numeric since
        // parameter rounds the current time down to a whole number of days, which is the start of
        // the current UTC day.
        return when (s.uri) {
            "/", "/lock" -> page("web/index.html")
            "/admin" -> page("web/admin.html")
            "/api/state" -> json(engine.state())
            "/api/group" -> json(JSONArray(engine.drawGroup().map { toJson(it).apply { remove("answer"); remove("analysis") } }))
            "/api/answers" -> json(answer(JSONArray(body)))
            "/api/questions" -> if (post) {
                // A body starting with [ is a batch, and anything else is one question:
                // {"stem":"3+3=?"} becomes a one-element array.
                val arr = if (body.trim().startsWith("[")) JSONArray(body) else JSONArray().put(obj())
                // Every item is converted before addQuestions runs, so a single item without stem
                // aborts the whole batch with 400.
                json(JSONObject().put("added", repo.addQuestions(List(arr.length()) { fromJson(arr.getJSONObject(it)) })))
            } else json(JSONObject().put("count", repo.countQuestions()).put("items", JSONArray(repo.allQuestions().map(::toJson))))
            "/api/questions/enable" -> obj().let { repo.setEnabled(it.getLong("id"), it.getBoolean("enabled")); ok() }
            "/api/questions/delete" -> { repo.deleteQuestion(obj().getLong("id")); ok() }
            "/api/rules" -> {
                // Each key becomes a rule, and getString stores numbers as text, so
                // {"group_size":2} is kept as "2"; both GET and POST then return the full map.
                if (post) obj().let { o -> o.keys().forEach { repo.setRule(it, o.getString(it)) } }
                json(JSONObject(repo.allRules()))
            }
            "/api/reviews" -> json(repo.listReviews("pending"))
            "/api/reviews/grade" -> obj().let {
                val id = it.getLong("id"); val verdict = it.getString("verdict")
                repo.gradeReview(id, it.getInt("score"), verdict, it.optString("feedback"), "parent")
                // Only the verdict "correct" counts as right. An unknown review id skips the
                // answer record but still replies ok.
                repo.reviewById(id)?.let { (q, _) -> repo.recordAnswer(q, verdict == "correct") }
                ok()
            }
            "/api/events" -> json(repo.eventsSince(s.parameters["since"]?.firstOrNull()?.toLongOrNull()
                ?: (System.currentTimeMillis() / 86_400_000L * 86_400_000L)))
            "/api/unlock" -> { unlock(obj().getInt("minutes")); json(engine.state()) }
            "/api/revoke" -> { engine.revokeUnlock(); json(engine.state()) }
            else -> json(JSONObject().put("error", "not found"), Status.NOT_FOUND)
        }
    }

    /** 判一组答案：essay 交复核，其余记对错，过关则解锁 */
    private fun answer(arr: JSONArray): JSONObject {
        // One lookup map is built per submission; ids missing from it are skipped and add nothing
        // to total.
        val all = repo.allQuestions().associateBy { it.id }
        val graded = ArrayList<Pair<Question, Boolean>>()
        val items = JSONArray()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            val q = all[a.getLong("id")] ?: continue
            val given = a.optString("answer")
            val item = toJson(q).put("given", given)
            // Essays go to parent review and stay out of graded, so an essay-only submission
            // reports total 0.
            if (q.type == "essay") {
                repo.addReview(q.id, q.stem, given)
                items.put(item.put("review", true))
                continue
            }
            // Both sides are trimmed and case is ignored, so " 2" matches "2"; the options are
            // never consulted.
            val right = given.trim().equals(q.answer.trim(), ignoreCase = true)
            repo.recordAnswer(q, right)
            graded.add(q to right)
            items.put(item.put("correct", right))
        }
        val result = engine.evaluateGroup(graded)
        val passed = engine.passed(result)
        repo.logEvent(if (passed) "group_pass" else "group_fail", "${result.correct}/${result.total}")
        val minutes = engine.unlockMinutes(result, passed)
        if (minutes > 0) unlock(minutes)
        return JSONObject().put("total", result.total).put("correct", result.correct)
            .put("stars", result.starsEarned).put("passed", passed).put("minutes", minutes)
            .put("cheer", if (passed) engine.cheer() else "").put("items", items)
    }

    /** 开放时段并记 unlock 事件（todayWatchedMinutes 累加其分钟数） */
    private fun unlock(minutes: Int) { engine.grantUnlock(minutes); repo.logEvent("unlock", minutes.toString()) }

    private fun toJson(q: Question) = JSONObject().put("id", q.id).put("type", q.type).put("subject", q.subject)
        .put("stars", q.stars).put("stem", q.stem).put("options", JSONArray(q.options)).put("answer", q.answer)
        .put("analysis", q.analysis).put("enabled", q.enabled).put("wrongCount", q.wrongCount)

    /**
     * Defaults come from a blank Question and stem is required; id, enabled, wrongCount and dueAt
     * are never read from the input.
     */
    private fun fromJson(o: JSONObject) = Question().let { d ->
        val opts = o.optJSONArray("options") ?: JSONArray()
        Question(type = o.optString("type", d.type), subject = o.optString("subject", d.subject),
            stars = o.optInt("stars", d.stars), stem = o.getString("stem"),
            options = List(opts.length()) { opts.getString(it) }, answer = o.optString("answer", d.answer),
            analysis = o.optString("analysis", d.analysis))
    }

    private fun page(path: String) = NanoHTTPD.newChunkedResponse(Status.OK, "text/html; charset=utf-8", assets.open(path))

    private fun ok() = json(JSONObject().put("ok", true))

    private fun json(v: Any, status: Status = Status.OK) =
        NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", v.toString())
}
