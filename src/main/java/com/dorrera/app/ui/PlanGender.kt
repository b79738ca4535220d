package com.dorrera.app.ui

/**
 * rawValue is the stored and sent form; title is the label shown and sent.
 */
enum class PlanGender(val rawValue: String, val title: String) {
    Male("male", "男"),
    Female("female", "女"),
}
