package com.dorrera.app.ui

import java.util.Comparator

// Orders workout records newest first.
class CompletedAtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b before a reverses the natural order. Any element that is not a WorkoutRecord
        // throws ClassCastException.
        return compareValues((b as WorkoutRecord).completedAtMillis, (a as WorkoutRecord).completedAtMillis)
    }
}
