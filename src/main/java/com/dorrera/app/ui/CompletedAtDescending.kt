package com.dorrera.app.ui

// Orders workout records newest first.
class CompletedAtDescending : Comparator<WorkoutRecord> {
    override fun compare(a: WorkoutRecord, b: WorkoutRecord): Int {
        // Passing b before a reverses the natural order.
        return compareValues(b.completedAtMillis, a.completedAtMillis)
    }
}
