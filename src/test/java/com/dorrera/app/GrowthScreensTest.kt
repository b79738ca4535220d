/*
 * Compose tests of the growth screen reached from the 成长 tab: a week switch with its empty data, a
 * strength disclosure, and the membership upgrade path.
 */
package com.dorrera.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dorrera.app.ui.PlanRepository
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The growth screen and the membership gate, reached from the home screen. */
@RunWith(RobolectricTestRunner::class)
class GrowthScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The strength hint is absent until 力量 is clicked and is gone again after a second click.
     */
    @Test
    fun growthScreenShowsItsSectionsAndADisclosureOpensAndCloses() {
        launchApp().use {
            rule.click("成长")
            rule.click("上周")
            rule.waitForText("上周表现 · 对比上上周")
            rule.waitForText("暂无数据")
            val hint = "同一动作记录两次 1–12 次的负重组后"
            rule.onAllNodesWithText(hint, substring = true).assertCountEquals(0)
            rule.click("力量")
            rule.waitForText(hint)
            rule.click("力量")
            rule.waitUntil { rule.onAllNodesWithText(hint, substring = true).fetchSemanticsNodes().isEmpty() }
            rule.waitForText("当前没有明显短板")
        }
    }

    /**
     * A failed payment leaves membership off, so no "生成 AI" button is shown.
     */
    @Test
    fun upgradeAsksTheBillingStandInAndTheGateStaysShut() {
        launchApp().use {
            rule.click("成长")
            rule.click("开通会员")
            rule.waitForText("支付未完成，会员未开通")
            assertFalse(PlanRepository.isMembershipActive(context()))
            rule.onAllNodesWithText("生成 AI", substring = true).assertCountEquals(0)
        }
    }
}
