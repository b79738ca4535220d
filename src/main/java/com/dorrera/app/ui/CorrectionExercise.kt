/*
 * Describes one exercise with its muscles, common mistakes and steps; being private, it is visible
 * only in this file.
 */
package com.dorrera.app.ui

private data class CorrectionExercise(
    val id: String,
    val name: String,
    val summary: String,
    val muscles: List<String>,
    val equipment: String,
    val difficulty: String,
    val poster: String,
    val mistakes: List<String>,
    val steps: List<String>
)
