package com.dorrera.app.ui

/**
 * Private to this file; lookups for unknown keys return null in either map.
 */
private data class GoalMappings(
    val scores: Map<String, Map<String, Int>>,
    val candidates: Map<String, List<GoalCandidate>>,
)
