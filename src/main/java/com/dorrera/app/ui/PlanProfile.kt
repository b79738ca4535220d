/*
 * Holds a person's body measures, goal, schedule and optional notes as one immutable value.
 */
package com.dorrera.app.ui

/**
 * Every parameter has a default, so PlanProfile() builds a full profile; unset optional inputs
 * stay null or empty, and copy() changes single fields.
 */
data class PlanProfile(
    val age: Int = 28,
    val heightCm: Int = 176,
    val weightKg: Int = 72,
    val goal: PlanGoal = PlanGoal.MuscleGain,
    val weeklyFrequency: Int = 4,
    val experience: PlanExperience = PlanExperience.Beginner,
    val availableEquipment: List<String> = emptyList(),
    val injuryLimitations: String? = null,
    val sessionDurationMinutes: Int? = null,
    val personalPreferences: String? = null,
)
