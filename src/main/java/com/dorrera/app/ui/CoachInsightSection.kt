/*
 * A titled group of items between the document and item levels.
 */
package com.dorrera.app.ui

data class CoachInsightSection(
    val title: String,
    val items: List<CoachInsightItem>
)
