/*
 * Marks where a workout record came from, stored by its raw value.
 */
package com.dorrera.app.ui

enum class WorkoutRecordSource(val rawValue: String) { Planned("planned"), Temporary("temporary") }
