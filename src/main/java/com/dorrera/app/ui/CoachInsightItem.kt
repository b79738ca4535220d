/*
 * One titled entry inside a section; emphasis may be null.
 */
package com.dorrera.app.ui

data class CoachInsightItem(
    val title: String,
    val detail: String,
    val emphasis: String?
)
