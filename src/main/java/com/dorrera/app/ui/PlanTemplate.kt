/*
 * Groups a body part with its muscle and pattern sets.
 */
package com.dorrera.app.ui

data class PlanTemplate(
    val bodyPart: String,
    val primary: Set<String>,
    val secondary: Set<String>,
    val patterns: Set<String>,
) {
    /**
     * Recomputed on each read as a set union, so a muscle in both sets appears once.
     */
    val muscles: Set<String>
        get() = primary + secondary
}
