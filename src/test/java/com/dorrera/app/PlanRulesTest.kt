/*
 * Robolectric tests of StandardPlanGenerator and PlanRepository without any UI. They cover plan
 * size and non-empty days over all profile combinations, body-part templates by frequency, start
 * day and rotation, exercise filters for injury and equipment, and the repository's scheduled plan
 * and adaptive switch. Generated exercises are checked against the bundled library by exerciseId.
 */
package com.dorrera.app

import com.dorrera.app.ui.GeneratedWorkoutPlan
import com.dorrera.app.ui.PlanDay
import com.dorrera.app.ui.PlanExercise
import com.dorrera.app.ui.PlanExperience
import com.dorrera.app.ui.PlanGender
import com.dorrera.app.ui.PlanGoal
import com.dorrera.app.ui.PlanProfile
import com.dorrera.app.ui.PlanRepository
import com.dorrera.app.ui.StandardPlanGenerator
import com.dorrera.app.ui.loadLibraryItems
import com.dorrera.app.ui.planDayStart
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the plan jobs rest on: the generator's templates and constraints, the repository's schedule and counters. */
@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    /**
     * Used as a Monday start at 10:00 local time. Calendar.set leaves the seconds and milliseconds
     * of the current time, which does not change the day.
     */
    private val monday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 14, 10, 0) }.timeInMillis
    /**
     * Built on first use, after the Robolectric context exists; getValue fails the test for any id
     * not in the library.
     */
    private val library by lazy { loadLibraryItems(context()).associateBy { it.id } }

    /**
     * Generates with the Monday start and male gender unless other values are given.
     */
    private fun generate(profile: PlanProfile, start: Long = monday, gender: PlanGender = PlanGender.Male) =
        StandardPlanGenerator.generate(context(), profile, gender, start, null)

    /**
     * 5 goals × 3 levels × 6 frequencies × 3 injury values × 2 genders make 540 plans, each
     * needing exactly the asked number of days and no empty day.
     */
    @Test
    fun everyGoalExperienceFrequencyAndInjuryYieldsAFullPlan() {
        for (goal in PlanGoal.entries) for (experience in PlanExperience.entries) for (days in 1..6) {
            for (injury in listOf(null, "膝盖疼", "肩膀不适")) for (gender in PlanGender.entries) {
                val plan = generate(PlanProfile(goal = goal, experience = experience, weeklyFrequency = days, injuryLimitations = injury), gender = gender)
                assertEquals("$goal $experience $days $injury", days, plan.days.size)
                assertTrue(plan.days.all { it.exercises.isNotEmpty() })
            }
        }
    }

    @Test
    fun templatesFollowTheFrequencyTheDaysLeftAndTheAdaptiveRotation() {
        // Starting on Monday, frequency 4 gives the four templates in this order.
        assertEquals(listOf("chest_triceps", "back_biceps", "shoulders_core", "glutes_legs"), generate(PlanProfile(weeklyFrequency = 4)).days.map { it.bodyPart })
        // Thursday leaves 4 days: 4 a week becomes ceil(16 / 7) = 3.
        val thursday = monday + 3 * 86_400_000L
        assertEquals(listOf("chest_back", "shoulders_core", "glutes_legs"), generate(PlanProfile(weeklyFrequency = 4), thursday).days.map { it.bodyPart })
        // Two manual regenerations turn on the adaptive rotation, which starts the three-day split
        // one template later than the Thursday order.
        repeat(2) { PlanRepository.recordManualRegeneration(context()) }
        assertEquals(listOf("shoulders_core", "glutes_legs", "chest_back"), generate(PlanProfile(weeklyFrequency = 3)).days.map { it.bodyPart })
    }

    @Test
    fun injuriesAndEquipmentLimitTheExercises() {
        // A knee injury lowers every exercise to 2 sets of 8-10 and keeps only 新手 moves that
        // involve no quadriceps and whose movement is not a squat or lunge.
        val knee = generate(PlanProfile(weeklyFrequency = 6, injuryLimitations = "膝盖疼")).days.flatMap { it.exercises }
        assertTrue(knee.all { it.sets == 2 && it.reps == "8-10" })
        knee.map { library.getValue(it.exerciseId) }.forEach { item ->
            assertEquals(item.name, "新手", item.difficulty)
            assertFalse(item.name, "股四头肌" in item.primaryMuscles + item.secondaryMuscles || item.movement in setOf("深蹲", "弓步"))
        }
        // A shoulder injury drops shoulder muscles and the 推 movement; offering only 自重 equipment
        // keeps every exercise bodyweight.
        val shoulder = generate(PlanProfile(weeklyFrequency = 3, injuryLimitations = "肩膀不适")).days.flatMap { it.exercises }
        shoulder.map { library.getValue(it.exerciseId) }.forEach { item ->
            assertFalse(item.name, "肩部" in item.primaryMuscles + item.secondaryMuscles || item.movement == "推")
        }
        val bodyweight = generate(PlanProfile(weeklyFrequency = 5, availableEquipment = listOf("自重"))).days.flatMap { it.exercises }
        assertTrue(bodyweight.all { library.getValue(it.exerciseId).equipment == "自重" })
        // No 新手 barbell exercise exists, so the injured profile falls back to any equipment.
        val fallback = generate(PlanProfile(weeklyFrequency = 3, injuryLimitations = "膝盖疼", availableEquipment = listOf("杠铃"))).days
        assertTrue(fallback.size == 3 && fallback.all { day -> day.exercises.isNotEmpty() && day.exercises.all { library.getValue(it.exerciseId).difficulty == "新手" } })
    }

    /**
     * A one-day, one-exercise plan whose exercise id follows the "<day>-<library id>" form.
     */
    private fun plan(exerciseId: String) = GeneratedWorkoutPlan(1, listOf(
        PlanDay(1, 1, "chest", 45, listOf(PlanExercise("1-$exerciseId", exerciseId, exerciseId, 3, "8-12", 90, ""))),
    ))

    /**
     * A plan saved with a later start is held as scheduledPlan at that day's midnight while the
     * current plan stays. Rewriting the stored start to today makes the next load promote it and
     * clear the schedule.
     */
    @Test
    fun aScheduledPlanWaitsForItsStartDayAndIsThenPromoted() {
        val now = System.currentTimeMillis()
        PlanRepository.saveGeneratedPlan(context(), plan("push_up"), PlanProfile(), PlanGender.Male, now, true)
        PlanRepository.saveGeneratedPlan(context(), plan("db_row"), PlanProfile(), PlanGender.Male, now + 86_400_000L, true)
        var state = PlanRepository.load(context())
        assertEquals(plan("push_up"), state.plan)
        assertEquals(plan("db_row"), state.scheduledPlan)
        assertEquals(planDayStart(now + 86_400_000L), state.scheduledPlanStartDateMillis)

        // The start day comes.
        context().getSharedPreferences("training-plan", 0).edit().putLong("scheduled-start-date", planDayStart(now)).commit()
        state = PlanRepository.load(context())
        assertEquals(plan("db_row"), state.plan)
        assertEquals(planDayStart(now), state.startDateMillis)
        assertNull(state.scheduledPlan)
    }

    /**
     * One saved plan plus one manual regeneration keeps the standard strategy; a second saved plan
     * switches to the adaptive one.
     */
    @Test
    fun repeatedPlansOrRegenerationsSwitchToTheAdaptiveStrategy() {
        PlanRepository.saveGeneratedPlan(context(), plan("push_up"), PlanProfile(), PlanGender.Male, System.currentTimeMillis(), false)
        PlanRepository.recordManualRegeneration(context())
        assertFalse(PlanRepository.shouldUseAdaptiveStrategy(context()))
        PlanRepository.saveGeneratedPlan(context(), plan("push_up"), PlanProfile(), PlanGender.Male, System.currentTimeMillis(), false)
        assertTrue(PlanRepository.shouldUseAdaptiveStrategy(context()))
    }
}
