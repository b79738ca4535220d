/*
 * Internal value tying an exercise id to a score, plus lists of effect and reason strings.
 */
package com.dorrera.app.ui

internal data class GoalCandidate(
    val exerciseId: String,
    val score: Int,
    val effects: List<String>,
    val reasons: List<String>,
)
