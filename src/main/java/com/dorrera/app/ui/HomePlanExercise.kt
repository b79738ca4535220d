/*
 * Plan exercise holding its id and name directly, unlike HomeExerciseDraft, which holds a
 * LibraryItem.
 */
package com.dorrera.app.ui

data class HomePlanExercise(val id: String, val name: String, val sets: Int, val reps: Int, val restSeconds: Int, val notes: String = "")
