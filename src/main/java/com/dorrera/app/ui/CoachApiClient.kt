/*
 * Builds coach requests from the local training session and plan, sends them to the coach server
 * and turns the results into CoachInsightDocument values for display. workoutReview sums the
 * session's set records into a per-workout payload, posts it and decodes the server's returned
 * document. Growth reports take two steps: growthRequest first assesses the period locally and
 * picks the allowed actions, then growthReport posts that request and only uses the server's reply
 * to reorder those actions. Both routes send through post, which needs a stored session token and
 * turns any non-2xx reply into a SmartPlanRequestException.
 */
package com.dorrera.app.ui

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object CoachApiClient {
    // The system property points the client at another server, such as the AI stand-in in stubs/.
    private val baseUrl: String get() = System.getProperty("dorrera.coachApiUrl", "https://coach-api.example/api")

    /**
     * Every set record in the session counts toward the totals, whatever exercise it belongs to.
     * The server's "content" field is itself a JSON string and is parsed a second time into the
     * document. If a 2xx reply lacks "content", getString throws a JSONException to the caller.
     */
    suspend fun workoutReview(
        context: Context,
        session: TrainingSessionState,
        exercises: List<TrainingPlanExercise>,
        workoutTitle: String,
        bodyPart: String,
        planState: PlanState
    ): CoachInsightDocument {
        val setRecords = session.setRecords.values.flatten()
        val volume = setRecords.sumOf { it.weightKg * it.reps }
        // Averaging an empty list gives NaN, which becomes null here and is sent as JSON null.
        val averageRIR = setRecords.map { it.rir }.average().takeUnless { it.isNaN() }
        val frequency = weeklyCompletedTrainingDays(context)
        val profile = planState.profile

        val payload = JSONObject().apply {
            put("workoutDate", workoutDateSeconds())
            put("workoutTitle", workoutTitle)
            put("bodyPart", bodyPart)
            put("plannedExerciseCount", exercises.size)
            // Counts only the planned exercises whose ids appear in completedExerciseIds, so ids
            // of exercises that are not in the plan are ignored.
            put("completedExerciseCount", exercises.count { session.completedExerciseIds.contains(it.id) })
            // Rounds the total seconds up to whole minutes, with a floor of 1. For example, 61 s
            // gives (61+59)/60 = 2, and 0 s gives 0, which is raised to 1.
            put("durationMinutes", maxOf((setRecords.sumOf { it.durationSeconds } + 59) / 60, 1))
            put("totalVolumeKg", volume)
            putNullable("averageRIR", averageRIR)
            put("trainingFrequencyLast7Days", frequency)
            put("formAnalysisSummaries", JSONArray())
            put("userProfile", JSONObject().apply {
                put("sex", planState.gender.rawValue)
                putNullable("age", profile?.age)
                putNullable("heightCm", profile?.heightCm)
                // When there is no profile, the weight is sent as 72 and the goal and experience
                // fall back to MuscleGain and Beginner raw values.
                put("weightKg", profile?.weightKg ?: 72)
                put("bodyFatPercentage", JSONObject.NULL)
                put("goal", profile?.goal?.rawValue ?: PlanGoal.MuscleGain.rawValue)
                put("experienceLevel", profile?.experience?.rawValue ?: PlanExperience.Beginner.rawValue)
                put("trainingFrequencyLast7Days", frequency)
                putNullable("injuryLimitations", profile?.injuryLimitations)
                putNullable("personalPreferences", profile?.personalPreferences)
            })
            put("exercises", JSONArray().apply {
                exercises.forEach { exercise ->
                    val records = session.setRecords[exercise.id].orEmpty()
                    put(JSONObject().apply {
                        put("name", exercise.name)
                        put("plannedSets", exercise.sets)
                        put("targetReps", exercise.reps)
                        put("completedSets", records.size)
                        putNullable("maxReps", records.maxOfOrNull { it.reps })
                        put("volumeKg", records.sumOf { it.weightKg * it.reps })
                        putNullable("averageRIR", records.map { it.rir }.average().takeUnless { it.isNaN() })
                    })
                }
            })
        }

        val response = post(context, "v1/coach/workout-review", payload, 25_000)
        return decodeInsightDocument(JSONObject(response.getString("content")))
    }

    /**
     * Not suspending and makes no network call. It derives the assessment, actions, data gaps and
     * safety note locally and keeps them in the returned GrowthCoachRequest, because growthReport
     * builds its document from these fields rather than from the server's text.
     */
    fun growthRequest(
        context: Context,
        periodLabel: String,
        completedExerciseCount: Int,
        planState: PlanState,
        session: TrainingSessionState
    ): GrowthCoachRequest {
        val profile = planState.profile
        // Uses the plan's day count first, then the profile's weekly frequency, then 0.
        val planDays = planState.plan?.days?.size ?: profile?.weeklyFrequency ?: 0
        val actualSessions = weeklyCompletedTrainingDays(context)
        // Caps completed planned sessions at the plan size. For example, 5 actual against 4
        // planned gives 4 ("4/4", status good), while 3 against 4 gives 3 and the in-progress
        // branch.
        val plannedSessions = minOf(actualSessions, planDays)
        val allRecords = session.setRecords.values.flatten()
        val averageRIR = allRecords.map { it.rir }.average().takeUnless { it.isNaN() }
        val volume = allRecords.sumOf { it.weightKg * it.reps }

        // Quadruple fields map in order to status, title, detail and confidence, both in the
        // payload and in the returned request.
        val assessment = when {
            actualSessions == 0 -> Quadruple("数据不足", "训练数据仍需积累", "完成并记录训练后，才能判断当前进展。", "初步")
            planDays > 0 && plannedSessions >= planDays -> Quadruple("良好", "本期训练节奏良好", "已完成当前计划训练，继续保持动作质量和恢复节奏。", "中等")
            else -> Quadruple("进行中", "本期计划正在推进", "已有训练记录，但仍需完成剩余计划后再判断完整表现。", "中等")
        }

        // Always ends with exactly two actions: one priority-1 action chosen by the branch below,
        // plus the fixed priority-2 recording action.
        val actions = mutableListOf<GrowthAllowedAction>()
        if (actualSessions == 0) {
            actions += GrowthAllowedAction(1, "完成下一次计划训练", "当前缺少完整训练记录。", "下次训练完成后，回到成长页查看变化。")
        } else {
            // A missing average RIR counts as 2.0, so having no records never triggers the
            // low-reserve action. An average of 0.8 would trigger it.
            if ((averageRIR ?: 2.0) <= 1.0) {
                actions += GrowthAllowedAction(1, "下次训练保留 2 次余力", "当前记录显示训练余力偏低。", "下一次工作组平均 RIR 保持在 2 左右。")
            } else {
                actions += GrowthAllowedAction(1, "保持本周训练节奏", "当前训练节奏可继续执行。", "按计划完成本周剩余训练。")
            }
        }
        actions += GrowthAllowedAction(2, "持续记录重量、次数和 RIR", "完整记录能提高趋势判断稳定性。", "下一次训练的所有工作组均完成记录。")

        val gaps = buildList {
            if (allRecords.isEmpty()) add("每组重量、次数和 RIR")
            if (actualSessions < 2) add("更多完整训练记录")
        }
        // The safety note is set when the profile lists injury limitations or the average RIR is
        // at most 0.5. Otherwise it is empty, which growthReport turns into a null emphasis.
        val safetyNote = if (!profile?.injuryLimitations.isNullOrBlank() || (averageRIR ?: 2.0) <= 0.5) {
            "如出现疼痛或不适，停止当前动作、降低负荷，并咨询合格专业人士。"
        } else {
            ""
        }

        val payload = JSONObject().apply {
            put("requestMode", "report")
            put("periodLabel", periodLabel)
            put("userProfile", JSONObject().apply {
                put("sex", planState.gender.rawValue)
                putNullable("age", profile?.age)
                put("weightKg", profile?.weightKg ?: 72)
                put("bodyFatPercentage", JSONObject.NULL)
                // Unlike workoutReview, goal and experience are sent as display titles rather than
                // raw values.
                put("goal", profile?.goal?.title ?: PlanGoal.MuscleGain.title)
                put("experienceLevel", profile?.experience?.title ?: PlanExperience.Beginner.title)
                putNullable("availableDaysPerWeek", profile?.weeklyFrequency)
                put("availableEquipment", JSONArray(profile?.availableEquipment ?: emptyList<String>()))
                putNullable("personalPreferences", profile?.personalPreferences)
                putNullable("injuryLimitations", profile?.injuryLimitations)
                putNullable("sessionDurationMinutes", profile?.sessionDurationMinutes)
            })
            put("assessment", JSONObject().apply {
                put("status", assessment.first)
                put("title", assessment.second)
                put("detail", assessment.third)
                put("confidence", assessment.fourth)
                put("evidence", JSONArray(listOf("已完成 $plannedSessions/$planDays 次计划训练", "本期记录 $completedExerciseCount 个动作")))
            })
            put("training", JSONObject().apply {
                put("plannedSessions", planDays)
                put("completedPlannedSessions", plannedSessions)
                put("actualSessions", actualSessions)
                put("temporarySessions", 0)
                put("manualAddedSets", JSONObject.NULL)
                put("volumeKg", volume)
                putNullable("averageRIR", averageRIR)
            })
            put("results", JSONArray())
            put("strengths", JSONArray())
            put("weaknesses", JSONArray())
            put("recovery", JSONObject().apply {
                put("title", "恢复与训练负荷")
                // Reaches the format call only when records exist, and in that case averageRIR is
                // non-null.
                put("detail", if (allRecords.isNotEmpty()) "当前平均 RIR 为 ${"%.1f".format(averageRIR)}。" else "RIR 数据不足，暂无法判断恢复风险。")
                put("status", if ((averageRIR ?: 2.0) <= 0.5) "需关注" else if (allRecords.isEmpty()) "数据不足" else "正常")
            })
            put("dataGaps", JSONArray(gaps))
            put("allowedActions", JSONArray().apply {
                actions.forEach {
                    put(JSONObject().apply {
                        put("priority", it.priority)
                        put("title", it.title)
                        put("detail", it.detail)
                        put("successCriteria", it.successCriteria)
                    })
                }
            })
        }

        return GrowthCoachRequest(
            body = payload,
            actions = actions,
            assessmentTitle = assessment.second,
            assessmentStatus = assessment.first,
            assessmentDetail = assessment.third,
            confidence = assessment.fourth,
            goal = profile?.goal?.title ?: PlanGoal.MuscleGain.title,
            dataGaps = gaps,
            safetyNote = safetyNote
        )
    }

    /**
     * Only the reply's "priorities" array is read. Headline, status, summary and the
     * data-confidence text all come from the request built earlier.
     */
    suspend fun growthReport(
        context: Context,
        request: GrowthCoachRequest
    ): CoachInsightDocument {
        val response = post(context, "v1/coach/growth-report", request.body, 45_000)
        // Each priority's "action" string is normalized so it can match the local action titles
        // regardless of case and surrounding whitespace. A missing array gives an empty order.
        val returnedOrder = response.optJSONArray("priorities")
            ?.let { array -> (0 until array.length()).map { normalized(array.optJSONObject(it)?.optString("action").orEmpty()) } }
            .orEmpty()
        // Actions named by the server come first, in the server's order. Unmatched actions sort
        // last through Int.MAX_VALUE, with ties broken by local priority. For example, if the
        // server lists only the priority-2 title, that action becomes item "1.".
        val selectedActions = request.actions
            .sortedWith(compareBy<GrowthAllowedAction> {
                val index = returnedOrder.indexOf(normalized(it.title))
                if (index >= 0) index else Int.MAX_VALUE
            }.thenBy { it.priority })
            .take(3)
        val actionItems = selectedActions.mapIndexed { index, action ->
            CoachInsightItem("${index + 1}. ${action.title}", "${action.detail}\n验收：${action.successCriteria}", request.safetyNote.ifEmpty { null })
        }
        // With data gaps, at most the first two are shown, joined by a full-width semicolon.
        val limitation = if (request.dataGaps.isEmpty()) {
            "已基于当前训练记录生成；继续记录工作组和 RIR，可提升后续判断稳定性。"
        } else {
            "补充记录：${request.dataGaps.take(2).joinToString("；")}"
        }

        return CoachInsightDocument(
            headline = request.assessmentTitle,
            status = request.assessmentStatus,
            summary = request.assessmentDetail,
            sections = listOf(
                CoachInsightSection("分析结论", selectedActions.take(2).map { CoachInsightItem(it.title, it.detail, null) }
                    .ifEmpty { listOf(CoachInsightItem("当前判断", "数据不足，暂无法判断。", null)) }),
                CoachInsightSection("目标关联", listOf(CoachInsightItem("训练优先级", "当前目标：${request.goal}。以下行动已按本期数据与本地训练规则排序。", null))),
                CoachInsightSection("下一步行动", actionItems),
                CoachInsightSection("数据可信度", listOf(CoachInsightItem(request.confidence, limitation, null)))
            )
        )
    }

    /**
     * Runs the blocking HttpURLConnection work on Dispatchers.IO. A missing token fails with code
     * 401 before any connection is opened.
     */
    private suspend fun post(
        context: Context,
        path: String,
        body: JSONObject,
        timeoutMs: Int
    ): JSONObject = withContext(Dispatchers.IO) {
        val token = PlanRepository.sessionToken(context)
            ?: throw SmartPlanRequestException(401, "AI 教练暂未配置，请稍后再试。")
        val connection = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
        }
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        // Error replies are read from errorStream, which can be null. In that case the body is
        // read as empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // A body that is not valid JSON becomes an empty object, so an error reply still throws
        // with the default message, and a success reply returns an object without fields.
        val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        if (status !in 200..299) {
            throw SmartPlanRequestException(status, json.optString("error", "AI 教练暂时无法生成内容"))
        }
        json
    }

    /**
     * Missing top-level keys fall back to fixed default texts, and missing section or item titles
     * and details become empty strings. An element of "sections" or "items" that is not an object
     * makes getJSONObject throw.
     */
    private fun decodeInsightDocument(json: JSONObject): CoachInsightDocument {
        val sectionsJson = json.optJSONArray("sections") ?: JSONArray()
        return CoachInsightDocument(
            headline = json.optString("headline", "本次训练复盘"),
            status = json.optString("status", "已完成"),
            summary = json.optString("summary", "已基于本次训练记录生成复盘。"),
            sections = (0 until sectionsJson.length()).map { index ->
                val section = sectionsJson.getJSONObject(index)
                val itemsJson = section.optJSONArray("items") ?: JSONArray()
                CoachInsightSection(
                    title = section.optString("title"),
                    items = (0 until itemsJson.length()).map { itemIndex ->
                        val item = itemsJson.getJSONObject(itemIndex)
                        CoachInsightItem(
                            title = item.optString("title"),
                            detail = item.optString("detail"),
                            emphasis = item.optString("emphasis").takeIf { it.isNotBlank() }
                        )
                    }
                )
            }
        )
    }

    /**
     * org.json's put drops the key when given a Kotlin null. This helper keeps the key and writes
     * an explicit JSON null instead.
     */
    private fun JSONObject.putNullable(name: String, value: Any?) {
        put(name, value ?: JSONObject.NULL)
    }

    // Seconds since 2001-01-01T00:00:00Z (Apple reference date).
    private fun workoutDateSeconds(): Double =
        (System.currentTimeMillis() / 1_000.0) - 978_307_200.0

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, so matching titles behaves
     * the same on every device.
     */
    private fun normalized(value: String): String =
        value.lowercase(Locale.ROOT).trim()

    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
