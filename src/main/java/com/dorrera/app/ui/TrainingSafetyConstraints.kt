/*
 * Groups lists of training constraints and preferences, each defaulting to empty so callers supply
 * only the ones they have.
 */
package com.dorrera.app.ui

data class TrainingSafetyConstraints(
    val avoidMuscles: List<String> = emptyList(),
    val avoidMovementPatterns: List<String> = emptyList(),
    val preferredEquipment: List<String> = emptyList(),
    val dislikedMovementPatterns: List<String> = emptyList(),
    val sessionPreferences: List<String> = emptyList(),
    val safetyNotes: List<String> = emptyList()
)
