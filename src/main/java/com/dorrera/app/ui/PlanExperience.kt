package com.dorrera.app.ui

/**
 * rawValue is the stored and sent form; title is the label shown and sent.
 */
enum class PlanExperience(val rawValue: String, val title: String) {
    Beginner("beginner", "新手"),
    Intermediate("intermediate", "进阶"),
    Advanced("advanced", "高阶"),
}
