/*
 * Wraps a library item with sets and reps, which default to 3 and 12.
 */
package com.dorrera.app.ui

data class HomeExerciseDraft(val item: LibraryItem, val sets: Int = 3, val reps: Int = 12)
