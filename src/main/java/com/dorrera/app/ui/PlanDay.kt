package com.dorrera.app.ui

/**
 * One training day of a plan; dayIndex is its one-based position in the week.
 */
data class PlanDay(
    val id: Int,
    val dayIndex: Int,
    val bodyPart: String,
    val estimatedMinutes: Int,
    val exercises: List<PlanExercise>,
)
