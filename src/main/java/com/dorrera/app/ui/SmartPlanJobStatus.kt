/*
 * Holds a job's status text, plus an optional generated plan and error message.
 */
package com.dorrera.app.ui

data class SmartPlanJobStatus(
    val status: String,
    val plan: GeneratedWorkoutPlan?,
    val error: String?
)
