/*
 * Value type pairing a plan's cycle length in weeks with its list of PlanDay entries.
 */
package com.dorrera.app.ui

data class GeneratedWorkoutPlan(
    val cycleWeeks: Int,
    val days: List<PlanDay>,
)
