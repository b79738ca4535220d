/*
 * Drives the training screens from the home screen with Compose test actions, then checks what the
 * repositories stored after each step. The planned test saves today's standard plan before launch.
 * The temporary test picks exercises and recreates the activity to show the choice survives. The
 * records test seeds one temporary record. Each step waits on a shown text or on a repository
 * value instead of a fixed delay.
 */
package com.dorrera.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.dorrera.app.ui.TemporaryWorkoutRepository
import com.dorrera.app.ui.TrainingPlanExercise
import com.dorrera.app.ui.TrainingSessionState
import com.dorrera.app.ui.TrainingSetRecord
import com.dorrera.app.ui.WorkoutRecordRepository
import com.dorrera.app.ui.WorkoutRecordSource
import com.dorrera.app.ui.planDateKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The training jobs, reached from the home screen. */
@RunWith(RobolectricTestRunner::class)
class TrainingScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun plannedWorkoutIsLoggedSetBySetAndFinished() {
        val now = System.currentTimeMillis()
        // Read before launch so the exercise names on screen are known; the test needs at least
        // two exercises on day one.
        val exercises = savePlanForToday().days.first().exercises
        launchApp().use {
            rule.click("开始训练")
            rule.waitForText("今日训练 · 第 1 天")
            // The same label, now on the day's screen, starts the session.
            rule.click("开始训练")
            rule.waitForText(exercises[0].name)
            // With the fields still empty, the click is expected to show the validation message
            // and record no set.
            rule.click("记录一组")
            rule.waitForText("请填写有效的次数、重量和 RIR")
            rule.logSet("10", "20", "2")
            rule.waitForText("第 1 组：10 次 × 20.0 kg · RIR 2")
            // A record is expected to be written as soon as one set is logged, before the workout
            // is finished.
            var record = WorkoutRecordRepository.latestOn(context(), now)!!
            assertEquals(listOf(10), record.exercises.first().setRecords.map { it.reps })
            assertFalse(record.isFinalized)

            rule.click("完成动作")
            rule.waitForText(exercises[1].name)
            // Only the first exercise was finished, so after skipping the rest the count stays at
            // 1; with 5 exercises the text reads 完成 1/5 个动作.
            repeat(exercises.size - 1) { rule.click("跳过") }
            rule.waitForText("完成 1/${exercises.size} 个动作")
            rule.click("完成训练")
            rule.waitForText("训练已完成")
            record = WorkoutRecordRepository.latestOn(context(), now)!!
            assertTrue(record.isFinalized)
            // Finishing updates the same record rather than adding one.
            assertEquals(1, WorkoutRecordRepository.load(context()).size)
            // The finished day is also kept as a date key in the training-session preferences.
            val completed = context().getSharedPreferences("training-session", Context.MODE_PRIVATE).getStringSet("completed-dates", null)
            assertEquals(setOf(planDateKey(now)), completed)
        }
    }

    @Test
    fun temporaryWorkoutIsPickedKeptTrainedAndCleared() {
        launchApp().use { scenario ->
            rule.click("临时训练")
            rule.click("俯卧撑")
            rule.click("平板支撑")
            rule.click("保存所选动作")
            // The save is awaited through the repository, then recreate checks that the choice
            // outlives the activity.
            rule.waitUntil { TemporaryWorkoutRepository.loadExercises(context()).size == 2 }
            scenario.recreate()
            rule.click("开始临时训练")
            rule.waitForText("俯卧撑")
            rule.logSet("12", "0", "3")
            // The record id is expected to be stored only once the first set has been logged.
            rule.waitUntil { TemporaryWorkoutRepository.recordId(context()) != null }
            val id = TemporaryWorkoutRepository.recordId(context())!!
            assertEquals(WorkoutRecordSource.Temporary, WorkoutRecordRepository.record(context(), id)!!.source)
            assertEquals(listOf("push_up", "plank"), WorkoutRecordRepository.record(context(), id)!!.exercises.map { it.exerciseId })

            rule.click("完成动作")
            rule.waitForText("平板支撑")
            rule.click("完成动作")
            rule.click("完成训练")
            rule.waitForText("训练已完成")
            assertTrue(WorkoutRecordRepository.record(context(), id)!!.isFinalized)
            // Finishing clears both the chosen exercises and the stored record id.
            assertTrue(TemporaryWorkoutRepository.loadExercises(context()).isEmpty())
            assertNull(TemporaryWorkoutRepository.recordId(context()))
        }
    }

    @Test
    fun recordsAreListedAndOpened() {
        val exercises = listOf(TrainingPlanExercise("temp-push_up", "push_up", "俯卧撑", 3, "12", 90))
        // Volume is 12 × 10.0 + 10 × 15.0 = 270.0 kg, the average RIR is (2 + 1) / 2 = 1.5, and
        // the best single set is 10 × 15.0 = 150.0 kg.
        val sets = listOf(TrainingSetRecord(1, 12, 10.0, 2, 40), TrainingSetRecord(2, 10, 15.0, 1, 40))
        WorkoutRecordRepository.upsertTemporary(context(), null, TrainingSessionState(setRecords = mapOf("temp-push_up" to sets)), exercises)
        launchApp().use {
            // The home screen sums up today's record before any navigation.
            rule.waitForText("今日记录：临时训练 · 已训练")
            rule.click("训练记录")
            // The push-up record is listed under 胸部.
            rule.waitForText("胸部 · 已训练")
            rule.waitForText("容量 270.0 kg · 平均 RIR 1.5")
            rule.waitForText("千卡")
            rule.click("临时训练")
            rule.waitForText("第 2 组：10 次 × 15.0 kg · RIR 1")
            rule.waitForText("最佳单组容量 150.0 kg")
        }
    }
}
