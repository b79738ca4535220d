/*
 * Compose tests of the plan settings form, standard plan generation and regeneration, a failing
 * generation, and the automatic next cycle. Each test is launched from the home screen and checked
 * through PlanRepository.
 */
package com.dorrera.app

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dorrera.app.ui.PlanGender
import com.dorrera.app.ui.PlanGoal
import com.dorrera.app.ui.PlanProfile
import com.dorrera.app.ui.PlanRepository
import com.dorrera.app.ui.StandardPlanGenerator
import com.dorrera.app.ui.planDayStart
import com.dorrera.app.ui.remainingDaysInWeek
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plan jobs, reached from the home screen. */
@RunWith(RobolectricTestRunner::class)
class PlanScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A non-numeric age shows the error and saves no profile. The valid form then saves age, 减脂,
     * frequency, injury, 女 and the one toggle, which turns on the automatic next cycle. Other
     * profile fields keep their defaults, and reopening the form shows the saved values again.
     */
    @Test
    fun settingsAreSavedAndShownAgain() {
        launchApp().use {
            rule.click("计划设置")
            rule.onNodeWithText("年龄").performTextReplacement("abc")
            rule.click("保存设置")
            rule.waitForText("请填写有效的数字")
            assertNull(PlanRepository.load(context()).profile)

            rule.onNodeWithText("年龄").performTextReplacement("30")
            rule.onNodeWithText("每周训练次数（1–6）").performTextReplacement("3")
            rule.onNodeWithText("伤病限制").performTextReplacement("膝盖疼")
            rule.click("减脂")
            rule.click("女")
            // The only toggleable node is scrolled into view before it is clicked.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.click("保存设置")
            rule.waitForText("DorreRa 训练")
            val state = PlanRepository.load(context())
            assertEquals(PlanProfile(age = 30, goal = PlanGoal.FatLoss, weeklyFrequency = 3, injuryLimitations = "膝盖疼"), state.profile)
            assertEquals(PlanGender.Female, state.gender)
            assertTrue(state.automaticallyGenerateNextCycle)

            rule.click("计划设置")
            rule.onNodeWithText("年龄").assertTextContains("30")
            rule.onNodeWithText("伤病限制").assertTextContains("膝盖疼")
        }
    }

    /**
     * After generation, home shows day 1, the first exercise and the exercise count. One
     * generation leaves the standard strategy on; two regenerations switch it, which is waited for
     * up to 10 seconds.
     */
    @Test
    fun standardPlanIsGeneratedListedAndRegenerated() {
        launchApp().use {
            rule.click("生成计划")
            rule.waitForText("下次训练：第 1 天")
            val plan = PlanRepository.load(context()).plan!!
            rule.waitForText(plan.days.first().exercises.first().name)
            rule.waitForText("${plan.days.first().exercises.size} 个动作")
            assertFalse(PlanRepository.shouldUseAdaptiveStrategy(context()))

            rule.click("重新生成")
            rule.click("重新生成")
            rule.waitUntil(10_000) { PlanRepository.shouldUseAdaptiveStrategy(context()) }
        }
    }

    @Test
    fun generatorFailureIsShown() {
        // With only 划船机 as equipment no plan can be built, so the error is shown and nothing is
        // saved.
        PlanRepository.saveSettings(context(), PlanProfile(availableEquipment = listOf("划船机")), PlanGender.Male, false)
        launchApp().use {
            rule.click("生成计划")
            rule.waitForText("无法根据当前条件生成训练计划")
            assertNull(PlanRepository.load(context()).plan)
        }
    }

    /**
     * A plan saved with the automatic next cycle makes launch schedule the next one at next
     * Monday's midnight. On a Wednesday remainingDaysInWeek gives 5, and now plus 5 days lands on
     * Monday; the extra hour keeps the sum on Monday when a 25-hour day lies between.
     */
    @Test
    fun automaticNextCycleIsScheduledForNextMonday() {
        val now = System.currentTimeMillis()
        val profile = PlanProfile()
        val plan = StandardPlanGenerator.generate(context(), profile, PlanGender.Male, now, null)
        PlanRepository.saveGeneratedPlan(context(), plan, profile, PlanGender.Male, now, true)
        launchApp().use {
            rule.waitForText("下周期计划已安排")
            val state = PlanRepository.load(context())
            assertEquals(plan, state.plan)
            assertNotNull(state.scheduledPlan)
            assertEquals(planDayStart(now + remainingDaysInWeek(now) * 86_400_000L + 3_600_000L), state.scheduledPlanStartDateMillis)
        }
    }
}
