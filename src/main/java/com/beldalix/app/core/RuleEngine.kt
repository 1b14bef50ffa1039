/*
 * Turns tunable rules read from the repository into lock and quiz decisions, and runs the
 * quiz-for-time flow. state() combines today's watched minutes, the daily limit, the number of
 * quiz groups passed since the day start, the schedule window and the unlock session. It writes
 * the lock flags into LockGate and returns them as a JSON snapshot. The quiz path is drawGroup,
 * then evaluateGroup, passed and unlockMinutes, and finally grantUnlock. Every getter reads the
 * repository on each call, so an edited rule applies from the next call.
 */
package com.beldalix.app.core

import android.content.Context

import java.util.Calendar

import org.json.JSONObject

/** 所有"改规则即调参立即生效"的策略集中在此 */
class RuleEngine(private val context: Context, private val repo: Repository) {
    private val session = SessionManager(context)

    fun dailyLimitMin() = repo.getRuleInt("daily_limit_min", 60)
    fun perGroupUnlock() = repo.getRuleInt("per_group_unlock", 20)
    fun groupSize() = repo.getRuleInt("group_size", 5)
    fun passRate() = repo.getRuleInt("pass_rate", 80)
    fun maxGroups() = repo.getRuleInt("max_groups", 4)
    fun wrongFirst() = repo.getRule("wrong_first", "1") == "1"
    fun spaced() = repo.getRule("spaced_repetition", "0") == "1"
    fun cheer() = repo.getRule("cheer_words", "回答正确，真棒！")
    fun scheduleMode() = repo.getRule("schedule_mode", "allow_only")

    fun starReward(stars: Int): Int {
        // Entry n is the reward for a question with n stars, so with the default list, stars = 3
        // gives 4. Any stars value outside the list, such as 0, and any non-numeric entry give 1.
        val arr = repo.getRule("star_rewards", "1,2,4,6,8").split(",").map { it.trim().toIntOrNull() ?: 1 }
        return arr.getOrElse(stars - 1) { 1 }
    }

    /** 计算当前全部判定状态 */
    fun state(now: Calendar = Calendar.getInstance()): JSONObject {
        session.checkExpire(repo)
        val watched = repo.todayWatchedMinutes()
        val remain = (dailyLimitMin() - watched).coerceAtLeast(0)
        // 按整天毫秒数截断得到当日起点
        val dayStart = now.timeInMillis / 86400000L * 86400000L
        val groupsDone = repo.countEventsSince(dayStart, "group_pass")
        val sched = Schedule.parse(repo.getRule("schedule_json", "{}"))
        val inWindow = Schedule.inWindow(sched, now)
        val mode = scheduleMode()
        val sessionActive = session.active()
        val hasGroupsLeft = groupsDone < maxGroups()

        // answer_in：窗口内需有有效时长才能看；其他模式：须在窗口内且有有效时长
        val allowed = when (mode) {
            "answer_in" -> !(inWindow && (!sessionActive || remain <= 0))
            else -> (inWindow && sessionActive && remain > 0)
        }
        // 处于绕过状态时不锁定
        val bypass = LockGate.isBypassed()
        // In allow_only, being disallowed locks at any time. Other modes lock only inside the
        // window.
        val shouldLock = !allowed && (mode == "allow_only" || inWindow) && !bypass
        // Example: with 3 of 4 groups done and 15 minutes left in allow_only, answering is offered
        // outside the window, or inside it while no session is active.
        val canAnswer = hasGroupsLeft && remain > 0 && (mode == "answer_in" || !inWindow || !sessionActive)

        // These flags are updated on every state() call, before the snapshot is built.
        LockGate.setShouldLock(shouldLock)
        LockGate.setBlockSettings(repo.getRule("set_block_settings", "1") == "1" && !bypass)
        LockGate.setLastUpdate(System.currentTimeMillis())

        return JSONObject()
            .put("watchedMin", watched).put("dailyLimitMin", dailyLimitMin())
            .put("remainMin", remain).put("groupsDone", groupsDone)
            .put("maxGroups", maxGroups())
            .put("extraPool", repo.extraPoolSize())
            .put("mode", mode).put("inWindow", inWindow)
            .put("sessionActive", sessionActive)
            .put("sessionRemainSec", session.remainSec())
            .put("nextWindowTs", Schedule.nextWindowTs(sched, now))
            .put("locked", shouldLock)
            .put("needQuiz", canAnswer)
    }

    fun drawGroup(): List<Question> = repo.drawGroup(groupSize(), wrongFirst(), spaced())

    fun evaluateGroup(answers: List<Pair<Question, Boolean>>): GroupResult {
        val total = answers.size
        val correct = answers.count { it.second }
        val stars = answers.filter { it.second }.sumOf { starReward(it.first.stars) }
        return GroupResult(total, correct, stars)
    }

    /**
     * Compares in integers to avoid division. With 4 of 5 correct and a rate of 80, 400 >= 400
     * passes. An empty group (0 >= 0) also passes.
     */
    fun passed(result: GroupResult) = result.correct * 100 >= passRate() * result.total

    /** 本组奖励可解锁分钟数（含星级奖励），不超过当日剩余额度 */
    fun unlockMinutes(result: GroupResult, passed: Boolean): Int {
        if (!passed) return 0
        val base = perGroupUnlock() + result.starsEarned
        val remain = (dailyLimitMin() - repo.todayWatchedMinutes()).coerceAtLeast(0)
        // Example: 20 base plus 3 earned stars is 23, but with only 10 minutes left it returns 10.
        return base.coerceAtMost(remain)
    }

    fun grantUnlock(minutes: Int) { session.unlock(minutes) }
    /**
     * Forces the lock at once rather than waiting for the next state() call.
     */
    fun revokeUnlock() { session.revoke(); LockGate.setShouldLock(true) }
}
