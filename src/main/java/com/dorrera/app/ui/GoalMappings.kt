package com.dorrera.app.ui

/**
 * Lookups for unknown keys return null in either map.
 */
internal data class GoalMappings(
    val scores: Map<String, Map<String, Int>>,
    val candidates: Map<String, List<GoalCandidate>>,
)
