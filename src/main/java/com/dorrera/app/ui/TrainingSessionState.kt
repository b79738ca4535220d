/*
 * Tracks a session's completed and skipped exercise ids, per-key set records, and completion
 * flags, all starting empty or false.
 */
package com.dorrera.app.ui

data class TrainingSessionState(
    val completedExerciseIds: Set<String> = emptySet(),
    val skippedExerciseIds: Set<String> = emptySet(),
    val setRecords: Map<String, List<TrainingSetRecord>> = emptyMap(),
    val workoutCompleted: Boolean = false,
    val completionPromptPending: Boolean = false
)
