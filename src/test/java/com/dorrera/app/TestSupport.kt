package com.dorrera.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorrera.app.ui.GeneratedWorkoutPlan
import com.dorrera.app.ui.PlanGender
import com.dorrera.app.ui.PlanProfile
import com.dorrera.app.ui.PlanRepository
import com.dorrera.app.ui.StandardPlanGenerator

fun context(): Context = ApplicationProvider.getApplicationContext()

/** The sign-in stand-in: the session token a signed-in user has. */
fun signIn() {
    context().getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("session-token", "local-test-session").commit()
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits until the text is shown, scrolling a lazy list to it where the screen has one. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() ||
        onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() &&
        runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

/** Today's standard plan, saved as the home screen's button saves it. */
fun savePlanForToday(): GeneratedWorkoutPlan {
    val now = System.currentTimeMillis()
    return StandardPlanGenerator.generate(context(), PlanProfile(), PlanGender.Male, now, null)
        .also { PlanRepository.saveGeneratedPlan(context(), it, PlanProfile(), PlanGender.Male, now, false) }
}

fun ComposeTestRule.logSet(reps: String, weight: String, rir: String) {
    onNodeWithText("次数").performTextReplacement(reps)
    onNodeWithText("重量（kg）").performTextReplacement(weight)
    onNodeWithText("RIR（保留次数）").performTextReplacement(rir)
    click("记录一组")
}

fun ComposeTestRule.click(text: String) {
    waitForText(text)
    onNodeWithText(text).performScrollTo().performClick()
}

/** Runs the AI server stand-in from stubs/ on a free port and points both clients at it. */
class AiServer : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/ai_server.py", "0").redirectErrorStream(true).start()
    val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()

    init {
        listOf("dorrera.coachApiUrl", "dorrera.smartPlanUrl").forEach { System.setProperty(it, "http://127.0.0.1:$port/api") }
    }

    override fun close() {
        listOf("dorrera.coachApiUrl", "dorrera.smartPlanUrl").forEach { System.clearProperty(it) }
        process.destroy()
    }
}

/** Membership is set by tests alone: nothing in the app, its start or a stand-in opens it. */
fun becomeMember() {
    context().getSharedPreferences("membership", Context.MODE_PRIVATE).edit().putBoolean("ai-coach-active", true).commit()
}
