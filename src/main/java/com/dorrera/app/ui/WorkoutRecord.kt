/*
 * Immutable value for one workout, holding its source, completion time in milliseconds, summary
 * fields, a finalized flag and its exercise entries.
 */
package com.dorrera.app.ui

data class WorkoutRecord(
    val id: String,
    val source: WorkoutRecordSource,
    val completedAtMillis: Long,
    val title: String,
    val bodyPart: String,
    val estimatedMinutes: Int,
    val exercises: List<WorkoutRecordExercise>,
    val isFinalized: Boolean
)
