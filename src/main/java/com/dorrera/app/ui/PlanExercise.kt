package com.dorrera.app.ui

/**
 * id is "<day>-<library id>"; exerciseId is the library id.
 */
data class PlanExercise(
    val id: String,
    val exerciseId: String,
    val name: String,
    val sets: Int,
    val reps: String,
    val restSeconds: Int,
    val notes: String,
)
