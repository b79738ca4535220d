/*
 * Immutable plan summary of title, muscles text, action count and minutes; equality compares all
 * four fields.
 */
package com.dorrera.app.ui

data class HomeCalendarPlan(val title: String, val muscles: String, val actionCount: Int, val estimatedMinutes: Int)
