/*
 * Talks to a remote plan service in three steps: it turns a profile's free-text limits into
 * TrainingSafetyConstraints, submits a plan-generation job built from those constraints, and reads
 * the job's status until a plan or an error comes back. The job request is assembled from local
 * data: library exercises, completed training dates and the current session's set records. These
 * become 28-day statistics, a progression-readiness verdict, per-muscle set counts and a filtered,
 * ranked list of candidate exercises. Every network call goes through request, which needs a
 * session token and runs on the IO dispatcher.
 */
package com.dorrera.app.ui

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SmartPlanClient {
    // The system property points the client at another server, such as the AI stand-in in stubs/.
    private val baseUrl: String get() = System.getProperty("dorrera.smartPlanUrl", "https://smart-plan.example/api")

    /**
     * Sends only the goal, experience, equipment and the two free-text fields. Each optJSONArray
     * yields null when a key is absent or is not an array, so strings() must cope with null.
     */
    suspend fun parseConstraints(context: Context, profile: PlanProfile): TrainingSafetyConstraints {
        val body = JSONObject().apply {
            put("goal", profile.goal.rawValue)
            put("experienceLevel", profile.experience.rawValue)
            put("availableEquipment", JSONArray(profile.availableEquipment))
            put("injuryLimitations", profile.injuryLimitations)
            put("personalPreferences", profile.personalPreferences)
        }
        val payload = request(context, "v1/training-constraints/parse", "POST", body)
        return TrainingSafetyConstraints(
            avoidMuscles = payload.optJSONArray("avoidMuscles").strings(),
            avoidMovementPatterns = payload.optJSONArray("avoidMovementPatterns").strings(),
            preferredEquipment = payload.optJSONArray("preferredEquipment").strings(),
            dislikedMovementPatterns = payload.optJSONArray("dislikedMovementPatterns").strings(),
            sessionPreferences = payload.optJSONArray("sessionPreferences").strings(),
            safetyNotes = payload.optJSONArray("safetyNotes").strings()
        )
    }

    /**
     * Returns the server's job id for jobStatus. getString throws JSONException if the response
     * lacks "jobId", including when request fell back to an empty object for a non-JSON body.
     */
    suspend fun startJob(context: Context, profile: PlanProfile, gender: PlanGender, constraints: TrainingSafetyConstraints, session: TrainingSessionState, currentPlan: GeneratedWorkoutPlan?): String {
        val body = buildSmartPlanRequest(context, profile, gender, constraints, session, currentPlan)
        return request(context, "v1/training-plans/jobs", "POST", body).getString("jobId")
    }

    /**
     * A plan is decoded only when "plan" is a JSON object. "error" becomes null when missing, JSON
     * null or blank.
     */
    suspend fun jobStatus(context: Context, id: String): SmartPlanJobStatus {
        val payload = request(context, "v1/training-plans/jobs/$id", "GET", null)
        return SmartPlanJobStatus(payload.getString("status"), payload.optJSONObject("plan")?.let(PlanRepository::decodePlan), if (payload.isNull("error")) null else payload.optString("error").takeIf { it.isNotBlank() })
    }

    private fun buildSmartPlanRequest(context: Context, profile: PlanProfile, gender: PlanGender, constraints: TrainingSafetyConstraints, session: TrainingSessionState, currentPlan: GeneratedWorkoutPlan?): JSONObject {
        val library = loadLibraryItems(context)
        val candidates = exerciseCandidates(profile, constraints, library)
        val completed = completedTrainingDates(context)
        val now = planDateKey(System.currentTimeMillis())
        // Counts completed dates 0 to 27 whole days before today, so today counts and the day 28
        // days ago does not.
        val completed28 = completed.count { daysBetween(it, now) in 0 until 28 }
        val records = session.setRecords.values.flatten()
        // The average RIR stays null with no logged sets, which later sets recoveryRisk to "数据不足".
        // Volume is then 0.
        val averageRIR = records.takeIf { it.isNotEmpty() }?.map { it.rir }?.average()
        val volume = records.sumOf { it.weightKg * it.reps }
        // Planned sessions over four weeks. A plan with 3 days gives 12. With no plan and a weekly
        // frequency of 0 it gives max(0, 1) = 1, which avoids division by zero.
        val expected = maxOf((currentPlan?.days?.size ?: profile.weeklyFrequency) * 4, 1)
        // Example: 9 sessions against 12 expected gives 0.75. The rate is capped at 1.0 and is
        // null only when there are neither completed dates nor set records.
        val completionRate = if (completed.isEmpty() && records.isEmpty()) null else (completed28.toDouble() / expected).coerceAtMost(1.0)
        // The ranges leave gaps. An average of 0.7 or 3.5 falls in neither and becomes "中", while
        // 0.4 becomes "高" and 2.0 becomes "低".
        val recoveryRisk = averageRIR?.let { if (it <= 0.5) "高" else if (it in 1.0..3.0) "低" else "中" } ?: "数据不足"
        val currentWeek = mondayKey(System.currentTimeMillis())
        // Index 0 is the full week just before the current Monday, and index 3 is four weeks back.
        // Each entry counts completed dates in the half-open range [start, start + 7 days).
        val weeks = (1..4).map { offset ->
            val start = Calendar.getInstance().apply { timeInMillis = currentWeek; add(Calendar.DATE, -7 * offset) }.timeInMillis
            completed.count { dateKeyMillis(it)?.let { date -> date >= start && date < start + 7 * 86_400_000L } == true }
        }
        // Counts only the leading run of weeks, newest first, that have 2 or 3 sessions. For [3,
        // 2, 4, 2] that is 2, and the later 2 is ignored.
        val readiness = weeks.takeWhile { it in 2..3 }.size
        val eligibleWeeks = weeks.take(readiness)
        // Averages just that run. [3, 2] gives 2.5.
        val averageWeek = if (eligibleWeeks.isEmpty()) 0.0 else eligibleWeeks.average()
        val readinessStart = Calendar.getInstance().apply { timeInMillis = currentWeek; add(Calendar.DATE, -7 * readiness) }.timeInMillis
        val consistency = completed.count { dateKeyMillis(it)?.let { date -> date >= readinessStart && date < currentWeek } == true }
        // Example: 5 sessions over 2 qualifying weeks at weekly frequency 3 gives 5 / 6 ≈ 0.83.
        // The rate is null when no week qualifies.
        val consistencyRate = if (readiness <= 0) null else (consistency.toDouble() / maxOf(profile.weeklyFrequency * readiness, 1)).coerceAtMost(1.0)
        // Every condition must hold. A null consistency rate counts as 0 and so always fails the
        // 0.8 check.
        val eligible = readiness >= 2 && averageWeek in 2.0..3.0 && (consistencyRate ?: 0.0) >= 0.8 && recoveryRisk == "低"
         // High recovery risk takes precedence. Otherwise a completion rate below 0.6, or a null
         // one, selects "基础适应期".
         fun trainingPhase() = if (recoveryRisk == "高") "降载期" else if ((completionRate ?: 0.0) < 0.6) "基础适应期" else "累积期"
        val exerciseById = (currentPlan?.days?.flatMap { it.exercises }?.associateBy { it.id }).orEmpty()
        val libraryById = library.associateBy { it.id }
        // Set records are keyed by exercise id. The key is resolved through the current plan's
        // exercise to its library item, or else via trainingLibraryExerciseId, and records that
        // resolve to neither are dropped. Example: 4 logged sets of an item with primary 胸部 and
        // secondary 肱三头肌 add 4.0 and 2.0.
        val muscleVolume = session.setRecords.flatMap { (id, logs) ->
            val item = exerciseById[id]?.let { libraryById[it.exerciseId] } ?: libraryById[trainingLibraryExerciseId(id)] ?: return@flatMap emptyList()
            item.primaryMuscles.map { it to logs.size.toDouble() } + item.secondaryMuscles.map { it to logs.size * 0.5 }
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        return JSONObject().apply {
            put("clientId", PlanRepository.clientId(context))
            put("profile", JSONObject().apply {
                put("age", profile.age)
                put("gender", gender.title)
                put("goal", profile.goal.rawValue)
                put("experienceLevel", profile.experience.rawValue)
                put("trainingPhase", trainingPhase())
                put("weeklyFrequency", profile.weeklyFrequency)
                put("sessionDurationMinutes", profile.sessionDurationMinutes)
                put("availableEquipment", JSONArray(profile.availableEquipment))
                put("injuryLimitations", profile.injuryLimitations)
                put("personalPreferences", profile.personalPreferences)
            })
            put("bodyComposition", JSONObject().apply {
                put("currentWeightKg", profile.weightKg.toDouble())
                put("currentBodyFatPercentage", JSONObject.NULL)
                put("weightChangeKgLast4Weeks", JSONObject.NULL)
                put("bodyFatChangeLast4Weeks", JSONObject.NULL)
            })
            put("recentTraining", JSONObject().apply {
                put("periodDays", 28)
                put("planCompletionRate", completionRate)
                put("actualSessions", completed28)
                put("averageRIR", averageRIR)
                put("totalVolumeKg", volume)
                put("volumeTrend", "数据不足")
                put("strengthTrend", "根据最近 4 周记录的重量、次数与 RIR 综合评估")
                // Muscles are emitted in sorted key order with the same fixed 6–20 set target for
                // each.
                put("muscleVolumes", JSONArray().also { arr -> muscleVolume.toSortedMap().forEach { (muscle, sets) -> arr.put(JSONObject().apply { put("muscle", muscle); put("effectiveSets", sets); put("targetMinSets", 6); put("targetMaxSets", 20) }) } })
                put("recoveryRisk", recoveryRisk)
                put("trainingSummary", "已完成 $completed28/$expected 次计划训练；近 4 周实际训练 $completed28 次（含 0 次临时训练）。")
                put("progressionReadiness", JSONObject().apply {
                    put("consecutiveQualifiedWeeks", readiness)
                    put("averageSessionsPerWeek", averageWeek)
                    put("completionRate", consistencyRate)
                    put("movementStability", "稳定")
                    put("recoveryStatus", recoveryRisk)
                    put("isEligibleForIntermediate", eligible)
                })
            })
            put("coachAnalysis", JSONObject.NULL)
            put("safetyConstraints", constraints.toJson())
            // Only the first two training benefits of each candidate are sent.
            put("availableExercises", JSONArray().also { arr -> candidates.forEach { arr.put(JSONObject().apply { put("id", it.id); put("name", it.name); put("description", it.summary); put("primaryMuscles", JSONArray(it.primaryMuscles)); put("secondaryMuscles", JSONArray(it.secondaryMuscles)); put("equipment", it.equipment); put("movementPattern", it.movement); put("difficulty", it.difficulty); put("trainingBenefits", JSONArray(it.benefits.take(2))) }) } })
        }
    }

    /**
     * Difficulty tiers are cumulative with experience. The goal list sets both the ranking weight
     * and the order in which muscles are filled.
     */
    private fun exerciseCandidates(profile: PlanProfile, constraints: TrainingSafetyConstraints, exercises: List<LibraryItem>): List<LibraryItem> {
        val allowedDifficulty = when (profile.experience) {
            PlanExperience.Beginner -> setOf("新手")
            PlanExperience.Intermediate -> setOf("新手", "进阶")
            PlanExperience.Advanced -> setOf("新手", "进阶", "高阶")
        }
        val goalMuscles = when (profile.goal) {
            PlanGoal.MuscleGain -> listOf("胸部", "背部", "肩部", "股四头肌", "腘绳肌", "臀部", "肱二头肌", "肱三头肌", "核心")
            PlanGoal.Strength -> listOf("股四头肌", "臀部", "腘绳肌", "背部", "胸部", "肩部", "核心")
            PlanGoal.FatLoss -> listOf("股四头肌", "臀部", "腘绳肌", "核心", "背部", "胸部", "肩部")
            PlanGoal.BodyShape -> listOf("肩部", "背部", "胸部", "臀部", "核心", "股四头肌")
            PlanGoal.Health -> listOf("核心", "股四头肌", "臀部", "背部", "胸部", "肩部")
        }
        val difficultyRank = mapOf("新手" to 0, "进阶" to 1, "高阶" to 2)
        // Sorting keys, in order: more preferred-equipment matches, then more primary muscles in
        // the goal list, then easier difficulty, then id as a stable tie-break. Blank preferences
        // never match.
        val eligible = exercises.filter { it.difficulty in allowedDifficulty && !violatesSafety(it, constraints) }
            .sortedWith(compareByDescending<LibraryItem> { item -> constraints.preferredEquipment.count { preferred -> normalize(item.equipment).contains(normalize(preferred)) && normalize(preferred).isNotEmpty() } }.thenByDescending { item -> item.primaryMuscles.count { it in goalMuscles } }.thenBy { difficultyRank[it.difficulty] ?: 99 }.thenBy { it.id })
        val result = mutableListOf<LibraryItem>()
        val seen = mutableSetOf<String>()
        // First pass takes up to 4 top-ranked exercises per goal muscle, in goal-list order and
        // without duplicates. At most 9 × 4 = 36 items result, so the second pass's 48 cap bounds
        // the whole list.
        goalMuscles.forEach { muscle ->
            eligible.filter { muscle in it.primaryMuscles }.take(4).forEach { if (seen.add(it.id)) result += it }
        }
        eligible.forEach { if (result.size < 48 && seen.add(it.id)) result += it }
        return result
    }

    /**
     * Returns true when a primary or secondary muscle is in the avoided set, or when the exercise
     * text contains a blocked movement keyword.
     */
    private fun violatesSafety(exercise: LibraryItem, constraints: TrainingSafetyConstraints): Boolean {
        val muscles = (exercise.primaryMuscles + exercise.secondaryMuscles).toMutableSet()
        val avoid = mutableSetOf<String>()
        // Body-part words in an avoid entry expand to whole muscle groups; for example, any entry
        // containing 膝 blocks four leg muscles. A muscle name written directly in the entry is
        // blocked as well.
        constraints.avoidMuscles.forEach { raw ->
            val value = normalize(raw)
            if (value.contains("膝")) avoid += listOf("股四头肌", "腘绳肌", "小腿", "臀部")
            if (value.contains("肩")) avoid += listOf("肩部", "胸部", "肱三头肌")
            if (value.contains("腰") || value.contains("背")) avoid += listOf("背部", "核心", "臀部")
            if (value.contains("腕")) avoid += listOf("前臂")
            if (value.contains("肘")) avoid += listOf("肱二头肌", "肱三头肌", "前臂")
            listOf("胸部", "背部", "肩部", "股四头肌", "腘绳肌", "臀部", "肱二头肌", "肱三头肌", "核心", "小腿", "前臂").forEach {
                if (value.contains(normalize(it))) avoid += it
            }
        }
        if (muscles.any { it in avoid }) return true
        val blocked = (constraints.avoidMovementPatterns + constraints.dislikedMovementPatterns).flatMap { expandedMovementKeywords(it) }
        val movement = normalize("${exercise.name} ${exercise.summary} ${exercise.movement}")
        // Keywords shorter than two characters after normalizing are skipped, so the
        // single-character expansions 蹲 and 跳 never match on their own.
        return blocked.any { normalize(it).length >= 2 && movement.contains(normalize(it)) }
    }

    /**
     * The first matching branch wins, and the raw entry is always kept. "过顶推举" expands to itself,
     * 推举 and 肩推, so an exercise named "哑铃肩推" is blocked.
     */
    private fun expandedMovementKeywords(raw: String): List<String> = when {
        normalize(raw).let { it.contains("过顶") || it.contains("推举") || it.contains("肩推") } -> listOf(raw, "推举", "肩推")
        normalize(raw).let { it.contains("深蹲") || it == "蹲" } -> listOf(raw, "深蹲", "蹲")
        normalize(raw).contains("硬拉") -> listOf(raw, "硬拉")
        normalize(raw).contains("跳") -> listOf(raw, "跳", "波比")
        normalize(raw).let { it.contains("箭步") || it.contains("弓步") } -> listOf(raw, "箭步", "弓步")
        normalize(raw).contains("卧推") -> listOf(raw, "卧推")
        else -> listOf(raw)
    }

    /**
     * Without a token it throws a 401 SmartPlanRequestException before any connection is opened.
     */
    private suspend fun request(context: Context, path: String, method: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val token = PlanRepository.sessionToken(context) ?: throw SmartPlanRequestException(401, "未授权")
        val connection = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Constraint parsing gets 180 seconds and every other path 20 seconds. The read
            // timeout copies that value, so it must be set after connectTimeout.
            connectTimeout = if (path == "v1/training-constraints/parse") 180_000 else 20_000
            readTimeout = connectTimeout
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                doOutput = true
                // Only requests with a body write output, so the GET in jobStatus sends none.
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val status = connection.responseCode
        // Error responses are read from errorStream, which can be null, giving an empty string.
        val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A non-JSON body becomes an empty object. On failure the message then falls back to the
        // default text.
        val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        connection.disconnect()
        if (status !in 200..299) throw SmartPlanRequestException(status, json.optString("error", "智能计划生成失败"))
        json
    }

    private fun TrainingSafetyConstraints.toJson() = JSONObject().apply {
        put("avoidMuscles", JSONArray(avoidMuscles)); put("avoidMovementPatterns", JSONArray(avoidMovementPatterns)); put("preferredEquipment", JSONArray(preferredEquipment)); put("dislikedMovementPatterns", JSONArray(dislikedMovementPatterns)); put("sessionPreferences", JSONArray(sessionPreferences)); put("safetyNotes", JSONArray(safetyNotes))
    }

    /**
     * Lowercases with the root locale and removes ASCII spaces only; "Bench Press" becomes
     * "benchpress".
     */
    fun normalize(value: String) = value.lowercase(Locale.ROOT).replace(" ", "")

    // Midnight of the Monday that starts the week containing millis.
    private fun mondayKey(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Sunday (1) gives (1 + 5) % 7 = 6 days back, and Monday (2) gives 0.
        add(Calendar.DATE, -(((get(Calendar.DAY_OF_WEEK) + 5) % 7)))
    }.timeInMillis

    /**
     * Expects a year-month-day key with a 1-based month, converted to Calendar's 0-based month, at
     * local midnight. Non-numeric parts or fewer than three parts give null.
     */
    private fun dateKeyMillis(key: String): Long? = runCatching {
        val parts = key.split("-").map(String::toInt)
        Calendar.getInstance().apply { clear(); set(parts[0], parts[1] - 1, parts[2]) }.timeInMillis
    }.getOrNull()

    /**
     * Whole days from older to newer, truncated toward zero.
     */
    private fun daysBetween(older: String, newer: String): Int = ((dateKeyMillis(newer) ?: 0L) - (dateKeyMillis(older) ?: Long.MAX_VALUE)).let { (it / 86_400_000L).toInt() }
}
