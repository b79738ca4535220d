/*
 * Describes one exercise's muscles, equipment, movement, difficulty, scenes and guidance lists;
 * videoFile is the only field with a default.
 */
package com.dorrera.app.ui

data class LibraryItem(val id: String, val name: String, val summary: String, val primaryMuscles: List<String>, val secondaryMuscles: List<String>, val equipment: String, val movement: String, val difficulty: String, val scenes: List<String>, val asset: String, val benefits: List<String>, val steps: List<String>, val mistakes: List<String>, val videoFile: String = "")
