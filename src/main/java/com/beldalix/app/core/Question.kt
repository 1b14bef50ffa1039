package com.beldalix.app.core

/** 一道题；options 为空时按填空作答，type 为 essay 时交家长复核 */
data class Question(
    val id: Long = 0,
    val type: String = "choice",
    val subject: String = "",
    val stars: Int = 1,
    val stem: String = "",
    val options: List<String> = emptyList(),
    val answer: String = "",
    val analysis: String = "",
    val enabled: Boolean = true,
    val wrongCount: Int = 0,
    val dueAt: Long = 0
)
