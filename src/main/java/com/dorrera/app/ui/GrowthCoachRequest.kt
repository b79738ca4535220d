/*
 * Bundles a JSON request body with its allowed actions and the assessment, confidence, goal,
 * data-gap and safety-note text that go with it.
 */
package com.dorrera.app.ui

import org.json.JSONObject

data class GrowthCoachRequest(
    val body: JSONObject,
    val actions: List<GrowthAllowedAction>,
    val assessmentTitle: String,
    val assessmentStatus: String,
    val assessmentDetail: String,
    val confidence: String,
    val goal: String,
    val dataGaps: List<String>,
    val safetyNote: String,
)
