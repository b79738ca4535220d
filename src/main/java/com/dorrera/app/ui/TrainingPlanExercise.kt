/*
 * One plan exercise, defaulting to four sets, an 8–12 rep range kept as text, and 90 seconds rest.
 */
package com.dorrera.app.ui

data class TrainingPlanExercise(
    val id: String,
    val libraryId: String,
    val name: String,
    val sets: Int = 4,
    val reps: String = "8–12",
    val restSeconds: Int = 90
)
