/*
 * Holds immutable plan screen state. Every field has a default, so PlanState() means no plan,
 * profile, dates or notice, Male gender and automatic next-cycle generation off.
 */
package com.dorrera.app.ui

data class PlanState(
    val plan: GeneratedWorkoutPlan? = null,
    val profile: PlanProfile? = null,
    val gender: PlanGender = PlanGender.Male,
    val startDateMillis: Long? = null,
    val scheduledPlan: GeneratedWorkoutPlan? = null,
    val scheduledPlanStartDateMillis: Long? = null,
    val automaticallyGenerateNextCycle: Boolean = false,
    val pendingSmartPlan: PendingSmartPlan? = null,
    val smartNotice: String? = null,
)
