package com.beldalix.app.core

/** 一组题的判定结果：题数、答对数、所得星级奖励 */
data class GroupResult(val total: Int, val correct: Int, val starsEarned: Int)
