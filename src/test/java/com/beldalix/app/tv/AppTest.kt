/*
 * Each test starts the activity and service through start and talks to the running server with
 * HttpURLConnection. The @After hook stops the server so the next test can listen on port 8099
 * again. Within a test, each call depends on the state left by the earlier calls.
 */
package com.beldalix.app.tv

import android.view.ViewGroup
import android.webkit.WebView

import com.beldalix.app.core.ControlService
import com.beldalix.app.core.Db
import com.beldalix.app.core.Repository

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** 经 TvActivity 启动的服务，用真实 HTTP 走一遍各项功能 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null until start runs, so stop does nothing for a test that never started the service.
     */
    private var service: ServiceController<ControlService>? = null

    private fun start(): TvActivity {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        // Uses the intent TvActivity passed to startService. create runs onCreate, which starts
        // the server, without any start command.
        service = Robolectric.buildService(ControlService::class.java, shadowOf(app).nextStartedService).create()
        return activity
    }

    private fun web(a: TvActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @After fun stop() { service?.destroy() }

    /**
     * Setting doOutput makes HttpURLConnection send a POST. Replies of 400 and above are read from
     * errorStream, since inputStream throws for them.
     */
    private fun call(path: String, body: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8099$path").openConnection() as HttpURLConnection
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText()
    }
    private fun get(path: String) = call(path).second
    private fun post(path: String, body: String = "") = JSONObject(call(path, body).second)
    private fun state() = JSONObject(get("/api/state"))
    private fun group() = JSONArray(get("/api/group")).let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun items() = JSONObject(get("/api/questions")).getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * The first question has options and 3 stars, and the second has no options and the default
     * stars.
     */
    private fun addTwo() = post("/api/questions", """[{"stem":"1+1=?","options":["1","2"],"answer":"2","stars":3},
        {"stem":"天空的颜色","answer":"蓝"}]""").getInt("added")

    @Test fun tvStartsServiceAndBridge() {
        val web = web(start())
        assertEquals("http://127.0.0.1:8099/?tv=1", shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as TvActivity.Bridge
        assertEquals(8099, bridge.getServerPort())
        bridge.logEvent("quiz_start", "")
        assertTrue(get("/api/events").contains("quiz_start"))
        // With max_groups set to 0, a newly created activity loads the lock page instead.
        Repository(Db.get(app)).setRule("max_groups", "0")
        val locked = web(Robolectric.buildActivity(TvActivity::class.java).setup().get())
        assertEquals("http://127.0.0.1:8099/lock?tv=1", shadowOf(locked).lastLoadedUrl)
    }

    @Test fun quizPassUnlocksAndFailRecordsWrong() {
        start()
        post("/api/rules", """{"group_size":2}""")
        assertEquals(2, addTwo())
        assertTrue(group().none { it.has("answer") })
        // The leading space in " 2" is trimmed before comparison, so both answers count as
        // correct.
        val right = post("/api/answers", """[{"id":1,"answer":" 2"},{"id":2,"answer":"蓝"}]""")
        assertEquals(listOf(2, 2, 5, 25), listOf("correct", "total", "stars", "minutes").map(right::getInt))
        assertEquals("回答正确，真棒！", right.getString("cheer"))
        // The 25 minutes granted for the pass show up as watched minutes.
        assertEquals(true to 25, state().let { it.getBoolean("sessionActive") to it.getInt("watchedMin") })
        // Answering question 1 wrong fails the group, puts it in the extra pool and raises its
        // wrongCount to 1.
        val wrong = post("/api/answers", """[{"id":1,"answer":"1"},{"id":2,"answer":"蓝"}]""")
        assertEquals(false to 0, wrong.getBoolean("passed") to wrong.getInt("minutes"))
        assertEquals(1, state().getInt("extraPool"))
        assertEquals(1, items().first { it.getLong("id") == 1L }.getInt("wrongCount"))
        assertTrue(get("/api/events").let { it.contains("group_fail") && it.contains("group_pass") })
    }

    @Test fun questionBank() {
        start()
        addTwo()
        // Re-posting the same two stems adds 0, so only the new single question counts: 1 + 0.
        assertEquals(1, post("/api/questions", """{"stem":"3+3=?"}""").getInt("added") + addTwo())
        post("/api/questions/enable", """{"id":1,"enabled":false}""")
        post("/api/questions/delete", """{"id":3}""")
        assertEquals(1, JSONObject(get("/api/questions")).getInt("count"))
        // With question 1 disabled and question 3 deleted, only question 2 remains to be drawn.
        assertEquals(listOf(2L), group().map { it.getLong("id") })
    }

    @Test fun ruleChangeShowsInState() {
        start()
        post("/api/rules", """{"daily_limit_min":"90"}""")
        // The later POST overwrites the rule, and the rules route returns it as the string "45".
        post("/api/rules", """{"daily_limit_min":"45"}""")
        assertEquals(45, state().getInt("dailyLimitMin"))
        assertEquals("45", JSONObject(get("/api/rules")).getString("daily_limit_min"))
    }

    @Test fun essayGoesToReviewAndGrading() {
        start()
        post("/api/questions", """{"stem":"写一句话","type":"essay"}""")
        val reply = post("/api/answers", """[{"id":1,"answer":"今天很好"}]""")
        // The essay is queued for review, so the group grades nothing and total is 0.
        assertEquals(0, reply.getInt("total"))
        val review = JSONArray(get("/api/reviews")).getJSONObject(0)
        assertEquals("pending" to "今天很好", review.getString("status") to review.getString("studentAnswer"))
        post("/api/reviews/grade", """{"id":${review.getLong("id")},"score":3,"verdict":"wrong","feedback":"再想想"}""")
        // Once graded, the review leaves the pending list, and the wrong verdict counts against
        // the question.
        assertEquals(0, JSONArray(get("/api/reviews")).length())
        assertEquals(1, items()[0].getInt("wrongCount"))
    }

    @Test fun unlockAndLockNow() {
        start()
        assertEquals(true, post("/api/unlock", """{"minutes":15}""").getBoolean("sessionActive"))
        assertEquals(15, state().getInt("watchedMin"))
        assertEquals(true, post("/api/revoke").getBoolean("locked"))
        // A since value one minute in the future excludes every event logged so far.
        assertEquals(0, JSONArray(get("/api/events?since=${System.currentTimeMillis() + 60_000}")).length())
    }

    @Test fun pagesAndErrors() {
        start()
        assertTrue(get("/lock").contains("/api/state"))
        assertTrue(get("/admin").contains("/api/reviews/grade"))
        // "oops" is not JSON, so /api/unlock answers 400, and an unknown path gets 404.
        assertEquals(400, call("/api/unlock", "oops").first)
        assertEquals(404, call("/nope").first)
    }
}
