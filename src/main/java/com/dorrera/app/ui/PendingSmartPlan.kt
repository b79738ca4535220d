package com.dorrera.app.ui

/**
 * A smart plan job that was started and not yet collected.
 */
data class PendingSmartPlan(
    val jobId: String,
    val profile: PlanProfile,
    val startDateMillis: Long,
    val countsAgainstDailyLimit: Boolean,
)
