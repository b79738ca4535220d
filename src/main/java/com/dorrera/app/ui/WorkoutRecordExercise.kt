/*
 * Immutable exercise entry in a workout, pairing a set count, reps as text and rest seconds with
 * per-set records.
 */
package com.dorrera.app.ui

data class WorkoutRecordExercise(
    val id: String,
    val exerciseId: String,
    val name: String,
    val sets: Int,
    val reps: String,
    val restSeconds: Int,
    val setRecords: List<TrainingSetRecord>
)
