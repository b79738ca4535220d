/*
 * Describes one action by integer priority, title, detail text and a success-criteria string.
 */
package com.dorrera.app.ui

data class GrowthAllowedAction(
    val priority: Int,
    val title: String,
    val detail: String,
    val successCriteria: String,
)
