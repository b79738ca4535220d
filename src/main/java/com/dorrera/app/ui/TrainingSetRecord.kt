/*
 * Immutable value for one logged set, holding reps, weight in kilograms, rir and duration in
 * seconds.
 */
package com.dorrera.app.ui

data class TrainingSetRecord(
    val setIndex: Int,
    val reps: Int,
    val weightKg: Double,
    val rir: Int,
    val durationSeconds: Int
)
