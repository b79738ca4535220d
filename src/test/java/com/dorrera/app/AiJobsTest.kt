/*
 * Robolectric Compose tests of the AI features: the smart plan job from start through polling to a
 * saved plan, the sign-in check and the daily limit, the recent-training block of the job request,
 * the member workout review, and the weekly growth report. Most tests sign in, launch the app,
 * click by visible text and wait for text, then check what PlanRepository and the "training-plan"
 * preferences hold. Some tests call SmartPlanClient directly instead of going through the screens.
 * A new AiServer is made for each test and closed after it.
 */
package com.dorrera.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dorrera.app.ui.PendingSmartPlan
import com.dorrera.app.ui.PlanGender
import com.dorrera.app.ui.PlanProfile
import com.dorrera.app.ui.PlanRepository
import com.dorrera.app.ui.SmartPlanClient
import com.dorrera.app.ui.TrainingSafetyConstraints
import com.dorrera.app.ui.TrainingSessionState
import com.dorrera.app.ui.loadLibraryItems
import com.dorrera.app.ui.planDateKey
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI jobs, run against the AI server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = AiServer()

    @After
    fun stopServer() = server.close()

    /**
     * Reads the smart-usage counter from the "training-plan" preferences, or 0 when the key is
     * absent.
     */
    private fun smartUsage() = context().getSharedPreferences("training-plan", 0).getInt("smart-usage-count", 0)

    /**
     * One click starts a job, and the app polls it, saves a four-day plan, clears the pending job
     * and raises the counter to 1. Dismissing the notice removes it both from the screen and from
     * the saved state.
     */
    @Test
    fun smartPlanIsStartedPolledSavedAndItsNoticeDismissed() {
        signIn()
        launchApp().use {
            rule.click("AI 智能计划")
            rule.waitForText("AI 智能计划已生成")
            val state = PlanRepository.load(context())
            assertEquals(4, state.plan!!.days.size)
            assertNull(state.pendingSmartPlan)
            assertEquals(1, smartUsage())
            rule.click("知道了")
            rule.waitUntil { rule.onAllNodesWithText("AI 智能计划已生成").fetchSemanticsNodes().isEmpty() }
            assertNull(PlanRepository.load(context()).smartNotice)
        }
    }

    /**
     * The job is started and saved as pending by hand with countsAgainstDailyLimit false. Opening
     * the app then collects a two-day plan, matching weeklyFrequency 2, and leaves the counter at
     * 0.
     */
    @Test
    fun aPendingJobIsCollectedWhenHomeOpens() {
        signIn()
        val profile = PlanProfile(weeklyFrequency = 2)
        val jobId = runBlocking { SmartPlanClient.startJob(context(), profile, PlanGender.Male, SmartPlanClient.parseConstraints(context(), profile), TrainingSessionState(), null) }
        PlanRepository.savePendingJob(context(), PendingSmartPlan(jobId, profile, System.currentTimeMillis(), false), "AI 智能计划生成中…")
        launchApp().use {
            rule.waitForText("AI 智能计划已生成")
            assertEquals(2, PlanRepository.load(context()).plan!!.days.size)
            assertEquals(0, smartUsage())
        }
    }

    /**
     * Without sign-in the request is answered with 未授权. After signing in, three recorded
     * generations reach the limit, and no pending job is saved.
     */
    @Test
    fun smartPlanIsRefusedWithoutASessionTokenOrPastTheDailyLimit() {
        launchApp().use {
            rule.click("AI 智能计划")
            rule.waitForText("未授权")
            signIn()
            repeat(3) { PlanRepository.recordSuccessfulSmartGeneration(context()) }
            rule.click("AI 智能计划")
            rule.waitForText("今日 AI 智能计划次数已用完")
            assertNull(PlanRepository.load(context()).pendingSmartPlan)
        }
    }

    @Test
    fun smartPlanRequestCountsTheSessionsOfTheLast28Days() {
        signIn()
        // Sessions one, two and three days back, at 86,400,000 ms a day, all lie within the last
        // 28 days, so actualSessions must be 3.
        val dates = (1..3).map { planDateKey(System.currentTimeMillis() - it * 86_400_000L) }.toSet()
        context().getSharedPreferences("training-session", 0).edit().putStringSet("completed-dates", dates).commit()
        val sent = CompletableFuture<JSONObject>()
        // Port 0 picks a free port; the handler captures the request body and answers with a job
        // id so that startJob can return.
        val capture = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                sent.complete(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                val reply = """{"jobId":"1"}""".toByteArray()
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        // Points the client at the capturing server through this system property.
        System.setProperty("dorrera.smartPlanUrl", "http://127.0.0.1:${capture.address.port}/api")
        runBlocking { SmartPlanClient.startJob(context(), PlanProfile(), PlanGender.Male, TrainingSafetyConstraints(), TrainingSessionState(), null) }
        capture.stop(0)
        // get() waits until the handler has captured the body.
        val training = sent.get().getJSONObject("recentTraining")
        assertEquals(3, training.getInt("actualSessions"))
        assertTrue(training.getString("trainingSummary").contains("近 4 周实际训练 3 次"))
    }

    /**
     * One set of 10 reps at 20 kg with RIR 1 is logged for the first exercise and the rest are
     * skipped. The review must then show 1 of n exercises, partial completion, 200.0 kg of volume,
     * a low-reserve warning and advice to keep 2 reps in reserve.
     */
    @Test
    fun workoutReviewIsShownWholeToAMember() {
        signIn()
        becomeMember()
        val exercises = savePlanForToday().days.first().exercises
        launchApp().use {
            rule.click("开始训练")
            rule.click("开始训练")
            rule.logSet("10", "20", "1")
            rule.waitForText("第 1 组")
            rule.click("完成动作")
            repeat(exercises.size - 1) { rule.click("跳过") }
            rule.click("AI 复盘")
            rule.waitForText("本次训练完成 1/${exercises.size} 个动作")
            rule.waitForText("部分完成")
            rule.waitForText("总容量 200.0 kg")
            rule.waitForText("完成 1/${exercises.first().sets} 组，容量 200.0 kg")
            rule.waitForText("余力偏低，注意动作质量")
            rule.waitForText("下次保留 2 次余力")
        }
    }

    @Test
    fun growthReportComesBackOrderedByTheServerAndCloses() {
        signIn()
        becomeMember()
        launchApp().use {
            rule.click("成长")
            rule.click("生成 AI 本周报告")
            rule.waitForText("训练数据仍需积累")
            // With data gaps the server puts the recording action first, ahead of its priority.
            rule.waitForText("1. 持续记录重量、次数和 RIR")
            rule.waitForText("2. 完成下一次计划训练")
            rule.waitForText("补充记录：每组重量、次数和 RIR；更多完整训练记录")
            rule.onNodeWithContentDescription("关闭").performClick()
            rule.waitUntil { rule.onAllNodesWithText("训练数据仍需积累").fetchSemanticsNodes().isEmpty() }
            rule.waitForText("当前没有明显短板")
        }
    }

    /**
     * Polls the job until it reports completed, then maps each chosen exercise to its library
     * entry; getValue fails the test for an id missing from the library. With a knee injury, every
     * exercise must be 新手, work none of the four leg muscles and mention no 深蹲.
     */
    @Test
    fun smartPlanCandidatesKeepClearOfAnInjury() {
        signIn()
        val profile = PlanProfile(weeklyFrequency = 3, injuryLimitations = "膝盖疼")
        val status = runBlocking {
            val id = SmartPlanClient.startJob(context(), profile, PlanGender.Male, SmartPlanClient.parseConstraints(context(), profile), TrainingSessionState(), null)
            var job = SmartPlanClient.jobStatus(context(), id)
            while (job.status != "completed") job = SmartPlanClient.jobStatus(context(), id)
            job
        }
        val library = loadLibraryItems(context()).associateBy { it.id }
        val chosen = status.plan!!.days.flatMap { it.exercises }.map { library.getValue(it.exerciseId) }
        assertNotNull(chosen.firstOrNull())
        chosen.forEach { item ->
            assertEquals(item.name, "新手", item.difficulty)
            assertEquals(item.name, emptyList<String>(), (item.primaryMuscles + item.secondaryMuscles).filter { it in setOf("股四头肌", "腘绳肌", "小腿", "臀部") })
            assertEquals(item.name, false, "深蹲" in item.name + item.summary + item.movement)
        }
    }
}
