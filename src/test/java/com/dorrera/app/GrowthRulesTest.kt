/*
 * Unit tests of CoachApiClient.growthRequest over a two-day plan. The completed dates in the
 * "training-session" preferences and one logged set decide the assessment status, the first
 * action, the data gaps, the evidence and whether a safety note is added.
 */
package com.dorrera.app

import android.content.Context
import com.dorrera.app.ui.CoachApiClient
import com.dorrera.app.ui.GeneratedWorkoutPlan
import com.dorrera.app.ui.PlanDay
import com.dorrera.app.ui.PlanProfile
import com.dorrera.app.ui.PlanState
import com.dorrera.app.ui.TrainingSessionState
import com.dorrera.app.ui.TrainingSetRecord
import com.dorrera.app.ui.planDateKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the growth report's request: assessment branches, actions, data gaps and safety note. */
@RunWith(RobolectricTestRunner::class)
class GrowthRulesTest {
    /**
     * Two empty chest days of 45 minutes each, so two completed dates give "已完成 2/2".
     */
    private val planState = PlanState(
        plan = GeneratedWorkoutPlan(1, List(2) { PlanDay(it + 1, it + 1, "chest", 45, emptyList()) }),
        profile = PlanProfile(),
    )

    /**
     * Replaces the whole completed-dates set with the days given, where 0 is today.
     */
    private fun trainedDaysAgo(vararg days: Int) {
        val dates = days.map { planDateKey(System.currentTimeMillis() - it * 86_400_000L) }.toSet()
        context().getSharedPreferences("training-session", Context.MODE_PRIVATE).edit().putStringSet("completed-dates", dates).commit()
    }

    /**
     * One set of 10 reps at 20 kg, with the given RIR, for exercise id "1-push_up".
     */
    private fun session(rir: Int) = TrainingSessionState(setRecords = mapOf("1-push_up" to listOf(TrainingSetRecord(1, 10, 20.0, rir, 30))))

    /**
     * No training gives 数据不足 with two gaps. One day with RIR 1 gives 进行中 and a reserve action with
     * no safety note. Three days with RIR 2 give 良好 and no gaps.
     */
    @Test
    fun assessmentActionsAndGapsFollowTheTrainingDone() {
        var request = CoachApiClient.growthRequest(context(), "本周", 0, planState, TrainingSessionState())
        assertEquals("数据不足", request.assessmentStatus)
        assertEquals(listOf("完成下一次计划训练", "持续记录重量、次数和 RIR"), request.actions.map { it.title })
        assertEquals(listOf("每组重量、次数和 RIR", "更多完整训练记录"), request.dataGaps)

        trainedDaysAgo(0)
        request = CoachApiClient.growthRequest(context(), "本周", 1, planState, session(rir = 1))
        assertEquals("进行中", request.assessmentStatus)
        assertEquals("下次训练保留 2 次余力", request.actions.first().title)
        assertEquals(listOf("更多完整训练记录"), request.dataGaps)
        assertEquals("", request.safetyNote)

        trainedDaysAgo(0, 1, 2)
        request = CoachApiClient.growthRequest(context(), "本周", 2, planState, session(rir = 2))
        assertEquals("良好", request.assessmentStatus)
        assertEquals("保持本周训练节奏", request.actions.first().title)
        assertTrue(request.dataGaps.isEmpty())
        assertEquals("已完成 2/2 次计划训练", request.body.getJSONObject("assessment").getJSONArray("evidence").getString(0))
    }

    /**
     * Either an injury in the profile or a set at RIR 0 is enough to add a safety note.
     */
    @Test
    fun anInjuryOrNoReserveAddsTheSafetyNote() {
        trainedDaysAgo(0)
        val injured = planState.copy(profile = PlanProfile(injuryLimitations = "膝盖疼"))
        assertTrue(CoachApiClient.growthRequest(context(), "本周", 1, injured, session(rir = 2)).safetyNote.isNotEmpty())
        assertTrue(CoachApiClient.growthRequest(context(), "本周", 1, planState, session(rir = 0)).safetyNote.isNotEmpty())
    }
}
