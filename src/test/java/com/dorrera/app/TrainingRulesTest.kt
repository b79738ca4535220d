/*
 * Checks the record-keeping rules of WorkoutRecordRepository and the duration, energy and status
 * rules of WorkoutRecord under Robolectric, which supplies the Context for storage. One helper
 * turns a list of rep counts into a session for a single exercise, and another builds a record
 * that varies only in estimated minutes, completion time and finalized flag. The tests upsert
 * sessions in sequence and assert on the returned list, so each step's outcome depends on what the
 * previous calls stored.
 */
package com.dorrera.app

import com.dorrera.app.ui.TrainingPlanExercise
import com.dorrera.app.ui.TrainingSessionState
import com.dorrera.app.ui.TrainingSetRecord
import com.dorrera.app.ui.WorkoutRecord
import com.dorrera.app.ui.WorkoutRecordExercise
import com.dorrera.app.ui.WorkoutRecordRepository
import com.dorrera.app.ui.WorkoutRecordSource
import com.dorrera.app.ui.durationMinutes
import com.dorrera.app.ui.energyKcal
import com.dorrera.app.ui.planDateKey
import com.dorrera.app.ui.statusText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the training jobs rest on: how records are kept, and their duration and energy. */
@RunWith(RobolectricTestRunner::class)
class TrainingRulesTest {
    /**
     * The first value "1-push_up" must match the setRecords key used in session, or logged sets
     * would not attach to this exercise.
     */
    private val exercises = listOf(TrainingPlanExercise("1-push_up", "push_up", "俯卧撑", 3, "8-12", 90))
    /**
     * Each rep count becomes one set, numbered from 1 in order, with the same fixed values for the
     * other fields; session(10, 8) gives set 1 with 10 reps and set 2 with 8, and no arguments
     * gives no sets.
     */
    private fun session(vararg reps: Int, completed: Boolean = false) = TrainingSessionState(
        setRecords = mapOf("1-push_up" to reps.mapIndexed { index, count -> TrainingSetRecord(index + 1, count, 20.0, 2, 30) }),
        workoutCompleted = completed,
    )

    @Test
    fun aPlannedRecordIsKeptOncePerDayAndFinalized() {
        // A session with no logged sets is expected to store nothing.
        WorkoutRecordRepository.upsertPlanned(context(), session(), exercises, "第 1 天训练", "chest", 45)
        assertTrue(WorkoutRecordRepository.load(context()).isEmpty())
        WorkoutRecordRepository.upsertPlanned(context(), session(10), exercises, "第 1 天训练", "chest", 45)
        // The third call replaces rather than adds: the result is one record whose id is built
        // from today's date key, holding the latest two sets and finalized because the session is
        // completed.
        val records = WorkoutRecordRepository.upsertPlanned(context(), session(10, 8, completed = true), exercises, "第 1 天训练", "chest", 45)
        assertEquals(1, records.size)
        assertEquals("planned-${planDateKey(System.currentTimeMillis())}", records.single().id)
        assertEquals(listOf(10, 8), records.single().exercises.single().setRecords.map { it.reps })
        assertTrue(records.single().isFinalized)
    }

    @Test
    fun aTemporaryRecordKeepsItsId() {
        // A null id asks for a new record; passing the returned id back updates that same record.
        val (id, _) = WorkoutRecordRepository.upsertTemporary(context(), null, session(10), exercises)
        val (sameId, records) = WorkoutRecordRepository.upsertTemporary(context(), id, session(10, 9), exercises)
        assertEquals(id, sameId)
        assertEquals(1, records.size)
        // Another null id opens a second record alongside the first.
        val (otherId, all) = WorkoutRecordRepository.upsertTemporary(context(), null, session(5), exercises)
        assertNotEquals(id, otherId)
        assertEquals(2, all.size)
    }

    /**
     * Builds a Planned record with one exercise and no sets, completed now unless a time is given.
     */
    private fun record(estimatedMinutes: Int, completedAt: Long = System.currentTimeMillis(), finalized: Boolean = false) = WorkoutRecord(
        "r", WorkoutRecordSource.Planned, completedAt, "第 1 天训练", "chest", estimatedMinutes,
        listOf(WorkoutRecordExercise("1-push_up", "push_up", "俯卧撑", 3, "8-12", 90, emptyList())), finalized,
    )

    @Test
    fun durationEnergyAndStatusFollowTheirRules() {
        // An estimate within the allowed range is used as is.
        assertEquals(30, record(30).durationMinutes())
        // An estimate of 0 or above the reasonable maximum falls back to 8 minutes a set.
        assertEquals(24, record(0).durationMinutes())
        assertEquals(24, record(500).durationMinutes())
        // Push (MET 4.0-5.0, a beginner 3.8-4.7), 72 kg, 30 min: 135-170 kcal, so 152.
        assertEquals(152, record(30).energyKcal(context()))
        // An unfinalized record from today reads 已训练; finalizing it, or a completion time two days
        // back (2 × 86,400,000 ms), turns it into 已完成.
        assertEquals("已训练", record(30).statusText())
        assertEquals("已完成", record(30, finalized = true).statusText())
        assertEquals("已完成", record(30, System.currentTimeMillis() - 2 * 86_400_000L).statusText())
    }
}
