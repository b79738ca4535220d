package com.dorrera.app.ui

/**
 * The dose given to every exercise of a generated plan.
 */
data class PlanPrescription(
    val sets: Int,
    val reps: String,
    val restSeconds: Int,
    val estimatedMinutes: Int,
    val note: String,
)
