/*
 * One coach report: headline, status and summary above ordered sections.
 */
package com.dorrera.app.ui

data class CoachInsightDocument(
    val headline: String,
    val status: String,
    val summary: String,
    val sections: List<CoachInsightSection>
)
