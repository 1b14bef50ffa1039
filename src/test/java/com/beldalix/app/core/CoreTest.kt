/*
 * Drives Repository, RuleEngine and Schedule directly under Robolectric, asserting lock decisions,
 * session sums, schedule windows, draw order, wrong-answer tracking and rewards. Each test expects
 * an empty database, for example question ids starting at 1.
 */
package com.beldalix.app.core

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repo = Repository(Db.get(context))
    private val engine = RuleEngine(context, repo)

    /**
     * Day 1 is the Monday noted alongside, so day n matches Schedule's weekday n for 1 to 7, and
     * day 8 is the next Monday.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Calendar = Calendar.getInstance().apply {
        set(2026, Calendar.DECEMBER, 14 + day - 1, hour, minute, 0); set(Calendar.MILLISECOND, 0) // 14th is a Monday
    }
    private fun lockAndQuiz(now: Calendar = Calendar.getInstance()) =
        engine.state(now).let { it.getBoolean("locked") to it.getBoolean("needQuiz") }
    private fun addQuestions(n: Int) = repo.addQuestions(List(n) { Question(stem = "q$it", answer = "a") })
    private fun question(id: Long) = repo.allQuestions().first { it.id == id }

    @Test fun lockDecision() {
        assertEquals(true to true, lockAndQuiz())
        engine.grantUnlock(10)
        assertEquals(false to false, lockAndQuiz())
        repo.setRule("schedule_json", """{"windows":[{"days":[1],"start":"19:00","end":"20:30"}]}""")
        // With a Monday-only window, Tuesday 19:00 is locked even though the 10-minute grant is
        // still running.
        assertEquals(true to true, lockAndQuiz(at(2, 19)))
        repo.setRule("schedule_mode", "answer_in")
        // In answer_in mode the same grant leaves both Tuesday and Monday unlocked, while a quiz
        // is still reported as needed.
        assertEquals(false to true, lockAndQuiz(at(2, 19)))
        assertEquals(false to true, lockAndQuiz(at(1, 19)))
        engine.revokeUnlock()
        assertEquals(true to true, lockAndQuiz(at(1, 19)))
        repo.logEvent("unlock", "60")
        // A 60-minute unlock event logged directly, with no active session, keeps the lock but
        // drops the quiz requirement.
        assertEquals(true to false, lockAndQuiz(at(1, 19)))
        repo.setRule("daily_limit_min", "100")
        repo.setRule("max_groups", "1")
        repo.logEvent("group_pass", "5/5")
        // Raising the limit to 100 does not bring the quiz back once max_groups 1 is used up by
        // one group_pass.
        assertEquals(true to false, lockAndQuiz(at(1, 19)))
    }

    @Test fun sessionAddsUpAndExpires() {
        engine.grantUnlock(10)
        engine.grantUnlock(5)
        assertTrue(engine.state().getInt("sessionRemainSec") in 14 * 60 + 1..15 * 60)
        engine.revokeUnlock()
        // A zero grant sets the deadline to the current time, which is neither active nor in the
        // future. Of the two state calls that follow, only one logs expire, because the first one
        // clears the deadline.
        engine.grantUnlock(0)
        assertEquals(false, engine.state().getBoolean("sessionActive"))
        engine.state()
        assertEquals(1, repo.countEventsSince(0, "expire"))
    }

    @Test fun scheduleWindows() {
        val sched = Schedule.parse("""{"windows":[{"days":[1,7],"start":"19:00","end":"20:30"}]}""")
        assertTrue(Schedule.inWindow(sched, at(1, 19)))
        assertTrue(Schedule.inWindow(sched, at(7, 20, 29)))
        assertEquals(listOf(false, false), listOf(at(1, 20, 30), at(2, 19)).map { Schedule.inWindow(sched, it) })
        // From Monday 19:30, inside a window that has started, the next start is Sunday 19:00.
        // From Sunday 21:00 it is the following Monday.
        assertEquals(at(7, 19).timeInMillis, Schedule.nextWindowTs(sched, at(1, 19, 30)))
        assertEquals(at(8, 19).timeInMillis, Schedule.nextWindowTs(sched, at(7, 21)))
        assertTrue(Schedule.inWindow(Schedule.parse("{}"), at(3, 3)))
        assertEquals(0L, Schedule.nextWindowTs(Schedule.parse("{}"), at(3, 3)))
    }

    @Test fun drawGroupOrder() {
        addQuestions(6)
        // Wrong counts end at 3 for question 5, 2 for question 2 and 1 for question 4, because the
        // correct answer resets question 4 midway.
        for ((id, correct) in listOf(4L to false, 4L to true, 4L to false, 2L to false, 2L to false)
            + List(3) { 5L to false }) repo.recordAnswer(question(id), correct)
        repo.setEnabled(6, false)
        repeat(10) {
            assertEquals(4L, repo.drawGroup(5, false, true).first().id)
            val group = repo.drawGroup(5, true, false)
            assertEquals(listOf(5L, 2L, 4L), group.take(3).map { it.id })
            assertEquals(setOf(1L, 2L, 3L, 4L, 5L), group.map { it.id }.toSet())
        }
    }

    @Test fun recordAnswerMovesCountsPoolAndDue() {
        addQuestions(1)
        repo.recordAnswer(question(1), false)
        assertEquals(1 to 1, question(1).wrongCount to repo.extraPoolSize())
        assertEquals(0L, question(1).dueAt)
        repo.recordAnswer(question(1), true)
        assertEquals(0 to 0, question(1).wrongCount to repo.extraPoolSize())
        // A correct answer schedules the question more than 71 hours ahead, and a later wrong
        // answer makes it due again.
        assertTrue(question(1).dueAt > System.currentTimeMillis() + 71 * 3600_000L)
        repo.recordAnswer(question(1), false)
        assertTrue(question(1).dueAt <= System.currentTimeMillis())
    }

    @Test fun rewardsPassAndCap() {
        repo.setRule("star_rewards", "1,2,x,6")
        // Stars 2 and 4 map to the second and fourth entries. Star 3 hits the unparsable x, and 0
        // and 5 fall outside the list, so each of those gives 1.
        assertEquals(listOf(1, 2, 1, 6, 1), listOf(0, 2, 3, 4, 5).map(engine::starReward))
        assertEquals(true, engine.passed(GroupResult(5, 4, 0)))
        assertEquals(false, engine.passed(GroupResult(5, 3, 0)))
        assertEquals(26, engine.unlockMinutes(GroupResult(5, 5, 6), true))
        assertEquals(0, engine.unlockMinutes(GroupResult(5, 5, 6), false))
        repo.logEvent("unlock", "45")
        // With 45 minutes already logged, the same group earns 15 minutes instead of 26, for 60
        // minutes in total.
        assertEquals(15, engine.unlockMinutes(GroupResult(5, 5, 6), true))
        repo.setRule("pass_rate", "100")
        assertEquals(false, engine.passed(GroupResult(5, 4, 0)))
    }
}
