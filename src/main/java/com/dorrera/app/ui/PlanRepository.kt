/*
 * Stores the training plan, the planning profile and smart-plan bookkeeping in one private
 * SharedPreferences file, with plans, profiles and pending jobs kept as JSON strings. load first
 * moves a scheduled plan whose start day has arrived into the active slot, then decodes every
 * stored value into a PlanState. saveGeneratedPlan either activates a plan at once or parks it as
 * scheduled, depending on its start day, and counts how often the same exercise order repeats.
 * shouldUseAdaptiveStrategy reads that counter along with the manual counters. Daily
 * smart-generation usage is kept as a date key plus a count, and membership and session token come
 * from two other preference files.
 */
package com.dorrera.app.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object PlanRepository {
    /**
     * Every method here uses this file except isMembershipActive and sessionToken, which read
     * their own files.
     */
    private const val preferencesName = "training-plan"

    fun load(context: Context): PlanState {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

        // The contains check tells an absent date apart from a stored 0, so a missing key becomes
        // null rather than the epoch.
        val scheduledStart = if (preferences.contains("scheduled-start-date")) {
            preferences.getLong("scheduled-start-date", 0L)
        } else {
            null
        }

        // A scheduled plan whose start day has arrived becomes the active plan.
        if (scheduledStart != null && scheduledStart <= planDayStart(System.currentTimeMillis())) {
            // If the start date has passed but no scheduled plan string exists, nothing moves and
            // the scheduled date key stays in place.
            val pendingPlan = preferences.getString("scheduled-plan", null)
            if (pendingPlan != null) {
                // apply writes to disk later, but SharedPreferences updates its in-memory copy at
                // once, so the reads below already see the promoted plan and the removed scheduled
                // keys.
                preferences.edit()
                    .putString("plan", pendingPlan)
                    .putLong("start-date", scheduledStart)
                    .remove("scheduled-plan")
                    .remove("scheduled-start-date")
                    .apply()
            }
        }

        // A plan or profile that fails to decode comes back as null, and an unknown or missing
        // gender falls back to Male.
        return PlanState(
            plan = preferences.getString("plan", null)?.let(::decodePlan),
            profile = preferences.getString("profile", null)?.let(::decodeProfile),
            gender = PlanGender.entries.firstOrNull { it.rawValue == preferences.getString("gender", null) }
                ?: PlanGender.Male,
            startDateMillis = if (preferences.contains("start-date")) preferences.getLong("start-date", 0L) else null,
            scheduledPlan = preferences.getString("scheduled-plan", null)?.let(::decodePlan),
            scheduledPlanStartDateMillis = if (preferences.contains("scheduled-start-date")) {
                // After a promotion above, this key is gone, so the scheduled fields are null.
                preferences.getLong("scheduled-start-date", 0L)
            } else {
                null
            },
            automaticallyGenerateNextCycle = preferences.getBoolean("automatic-next-cycle", false),
            pendingSmartPlan = preferences.getString("smart-job", null)?.let(::decodePendingJob),
            smartNotice = preferences.getString("smart-notice", null)
        )
    }

    fun saveGeneratedPlan(
        context: Context,
        plan: GeneratedWorkoutPlan,
        profile: PlanProfile,
        gender: PlanGender,
        startDateMillis: Long,
        automatic: Boolean
    ) {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val existingPlan = preferences.getString("plan", null)?.let(::decodePlan)
        // An absent or undecodable stored plan gives an empty signature. Only the active plan is
        // compared, never a scheduled one.
        val previousSignature = existingPlan?.let(::planSignature).orEmpty()
        val nextSignature = planSignature(plan)
        // Saving a plan with the same body-part and exercise order again moves the count from 1 to
        // 2, which is the threshold shouldUseAdaptiveStrategy checks. Any different order resets
        // it to 1.
        val sameOrderCount = if (previousSignature == nextSignature) {
            preferences.getInt("same-order-count", 0) + 1
        } else {
            1
        }

        // cycle-index goes up by one on every save, whether the plan is activated or scheduled.
        val editor = preferences.edit()
            .putString("profile", encodeProfile(profile).toString())
            .putString("gender", gender.rawValue)
            .putBoolean("automatic-next-cycle", automatic)
            .putString("last-signature", nextSignature)
            .putInt("same-order-count", sameOrderCount)
            .putInt("cycle-index", preferences.getInt("cycle-index", 0) + 1)

        // Both sides are reduced to day starts, so a start date later today still counts as today
        // and activates at once. Only a later day is scheduled.
        if (planDayStart(startDateMillis) > planDayStart(System.currentTimeMillis())) {
            editor
                .putString("scheduled-plan", encodePlan(plan).toString())
                .putLong("scheduled-start-date", planDayStart(startDateMillis))
        } else {
            // Activating clears any pending scheduled plan, so a later load cannot overwrite this
            // plan with an older scheduled one.
            editor
                .putString("plan", encodePlan(plan).toString())
                .putLong("start-date", planDayStart(startDateMillis))
                .remove("scheduled-plan")
                .remove("scheduled-start-date")
        }

        editor.apply()
    }

    /**
     * Only the settings change. The plan, the counters and the smart-job state stay as they are.
     */
    fun saveSettings(
        context: Context,
        profile: PlanProfile,
        gender: PlanGender,
        automatic: Boolean
    ) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
            .putString("profile", encodeProfile(profile).toString())
            .putString("gender", gender.rawValue)
            .putBoolean("automatic-next-cycle", automatic)
            .apply()
    }

    fun shouldUseAdaptiveStrategy(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // True as soon as any one of the three counters reaches 2. None of them is reset here.
        return preferences.getInt("same-order-count", 0) >= 2 ||
            preferences.getInt("manual-regenerate-count", 0) >= 2 ||
            preferences.getInt("manual-add-count", 0) >= 2
    }

    fun recordManualRegeneration(context: Context) {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        preferences.edit()
            .putInt("manual-regenerate-count", preferences.getInt("manual-regenerate-count", 0) + 1)
            .apply()
    }

    /**
     * A null job or notice removes its key. Both changes go into a single edit.
     */
    fun savePendingJob(context: Context, job: PendingSmartPlan?, notice: String?) {
        val editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
        if (job == null) {
            editor.remove("smart-job")
        } else {
            editor.putString("smart-job", encodePendingJob(job).toString())
        }
        if (notice == null) {
            editor.remove("smart-notice")
        } else {
            editor.putString("smart-notice", notice)
        }
        editor.apply()
    }

    fun saveNotice(context: Context, notice: String?) {
        val editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
        if (notice == null) {
            editor.remove("smart-notice")
        } else {
            editor.putString("smart-notice", notice)
        }
        editor.apply()
    }

    fun canGenerateSmartPlanToday(context: Context): Boolean {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val today = planDateKey(System.currentTimeMillis())
        // A stored date that differs from today allows generation whatever the count is. On the
        // same day, a count of 3 or more blocks it.
        return preferences.getString("smart-usage-date", null) != today ||
            preferences.getInt("smart-usage-count", 0) < 3
    }

    fun recordSuccessfulSmartGeneration(context: Context) {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val today = planDateKey(System.currentTimeMillis())
        // The first success on a new day restarts the count at 1 rather than adding to the
        // previous day's total.
        val nextCount = if (preferences.getString("smart-usage-date", null) == today) {
            preferences.getInt("smart-usage-count", 0) + 1
        } else {
            1
        }
        preferences.edit()
            .putString("smart-usage-date", today)
            .putInt("smart-usage-count", nextCount)
            .apply()
    }

    fun isMembershipActive(context: Context): Boolean {
        return context.getSharedPreferences("membership", Context.MODE_PRIVATE)
            .getBoolean("ai-coach-active", false)
    }

    /**
     * A blank stored token is treated the same as no token.
     */
    fun sessionToken(context: Context): String? {
        return context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .getString("session-token", null)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * The identifier is created on first use and then returned unchanged on later calls.
     */
    fun clientId(context: Context): String {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val existing = preferences.getString("smart-client-id", null)
        if (existing != null) return existing

        val generated = UUID.randomUUID().toString()
        preferences.edit().putString("smart-client-id", generated).apply()
        return generated
    }

    private fun encodeProfile(profile: PlanProfile): JSONObject = JSONObject().apply {
        put("age", profile.age)
        put("heightCm", profile.heightCm)
        put("weightKg", profile.weightKg)
        put("goal", profile.goal.rawValue)
        put("weeklyFrequency", profile.weeklyFrequency)
        put("experience", profile.experience.rawValue)
        // The equipment collection is stored as a JSON array, which decodeProfile reads back
        // through strings.
        put("availableEquipment", JSONArray(profile.availableEquipment))
        put("injuryLimitations", profile.injuryLimitations)
        put("sessionDurationMinutes", profile.sessionDurationMinutes)
        put("personalPreferences", profile.personalPreferences)
    }

    /**
     * A missing required key or malformed JSON makes the whole profile null. An unrecognised goal
     * or experience falls back to MuscleGain or Beginner.
     */
    private fun decodeProfile(raw: String): PlanProfile? = runCatching {
        val json = JSONObject(raw)
        PlanProfile(
            age = json.getInt("age"),
            heightCm = json.getInt("heightCm"),
            weightKg = json.getInt("weightKg"),
            goal = PlanGoal.entries.firstOrNull { it.rawValue == json.getString("goal") } ?: PlanGoal.MuscleGain,
            weeklyFrequency = json.getInt("weeklyFrequency"),
            experience = PlanExperience.entries.firstOrNull { it.rawValue == json.getString("experience") } ?: PlanExperience.Beginner,
            availableEquipment = strings(json.optJSONArray("availableEquipment")),
            injuryLimitations = nullableString(json, "injuryLimitations"),
            sessionDurationMinutes = if (json.isNull("sessionDurationMinutes")) null else json.optInt("sessionDurationMinutes"),
            personalPreferences = nullableString(json, "personalPreferences")
        )
    }.getOrNull()

    /**
     * No orderIndex or targetRIR is written here, so plans read back by decodePlan keep their
     * stored exercise order and notes unchanged.
     */
    fun encodePlan(plan: GeneratedWorkoutPlan): JSONObject = JSONObject().apply {
        put("cycleWeeks", plan.cycleWeeks)
        put("days", JSONArray().apply {
            plan.days.forEach { day ->
                put(JSONObject().apply {
                    put("id", day.id)
                    put("dayIndex", day.dayIndex)
                    put("bodyPart", day.bodyPart)
                    put("estimatedMinutes", day.estimatedMinutes)
                    put("exercises", JSONArray().apply {
                        day.exercises.forEach { exercise ->
                            put(JSONObject().apply {
                                put("id", exercise.id)
                                put("exerciseId", exercise.exerciseId)
                                put("name", exercise.name)
                                put("sets", exercise.sets)
                                put("reps", exercise.reps)
                                put("restSeconds", exercise.restSeconds)
                                put("notes", exercise.notes)
                            })
                        }
                    })
                })
            }
        })
    }

    /**
     * Malformed JSON or a missing required field gives null instead of an exception.
     */
    fun decodePlan(raw: String): GeneratedWorkoutPlan? = runCatching {
        decodePlan(JSONObject(raw))
    }.getOrNull()

    /**
     * This overload throws on missing required keys. It also accepts JSON that carries orderIndex
     * and targetRIR, and it derives ids when they are absent: a day id falls back to dayIndex, and
     * an exercise id falls back to "dayIndex-exerciseId", for example "2-squat".
     */
    fun decodePlan(json: JSONObject): GeneratedWorkoutPlan {
        val daysJson = json.getJSONArray("days")
        return GeneratedWorkoutPlan(
            cycleWeeks = json.optInt("cycleWeeks", 1),
            days = List(daysJson.length()) { dayIndex ->
                val dayJson = daysJson.getJSONObject(dayIndex)
                // This array is read twice, once to build the exercises and again by the sort
                // below. The sort looks up each exercise's first entry with the same exerciseId,
                // so duplicates share that entry's orderIndex and keep their relative order
                // because sortedBy is stable. Entries with orderIndex 3 and 1 swap places. Without
                // orderIndex, position plus one keeps the original order.
                val exercisesJson = dayJson.getJSONArray("exercises")
                PlanDay(
                    id = dayJson.optInt("id", dayJson.getInt("dayIndex")),
                    dayIndex = dayJson.getInt("dayIndex"),
                    bodyPart = dayJson.getString("bodyPart"),
                    estimatedMinutes = dayJson.getInt("estimatedMinutes"),
                    exercises = List(exercisesJson.length()) { exerciseIndex ->
                        exercisesJson.getJSONObject(exerciseIndex).run {
                            PlanExercise(
                                id = optString("id", "${dayJson.getInt("dayIndex")}-${getString("exerciseId")}"),
                                exerciseId = getString("exerciseId"),
                                name = getString("name"),
                                sets = getInt("sets"),
                                reps = getString("reps"),
                                restSeconds = getInt("restSeconds"),
                                notes = run {
                                    // A non-blank targetRIR is put in front of the notes as a
                                    // short label. Otherwise the notes are used as stored, with a
                                    // missing value read as an empty string.
                                    val targetRir = optString("targetRIR")
                                    val baseNotes = optString("notes")
                                    if (targetRir.isNotBlank()) "目标 RIR $targetRir。$baseNotes" else baseNotes
                                }
                            )
                        }
                    }.sortedBy { exercise ->
                        // Order by "orderIndex" of the first matching entry, falling back to its position.
                        (0 until exercisesJson.length())
                            .firstOrNull { exercisesJson.getJSONObject(it).optString("exerciseId") == exercise.exerciseId }
                            ?.let { exercisesJson.getJSONObject(it).optInt("orderIndex", it + 1) }
                            ?: Int.MAX_VALUE
                    }
                )
            }
        )
    }

    /**
     * startDate and counts are the keys decodePendingJob reads back.
     */
    private fun encodePendingJob(job: PendingSmartPlan): JSONObject = JSONObject().apply {
        put("jobId", job.jobId)
        put("profile", encodeProfile(job.profile))
        put("startDate", job.startDateMillis)
        put("counts", job.countsAgainstDailyLimit)
    }

    /**
     * A null profile makes the !! throw inside runCatching, so the whole job decodes to null. A
     * missing counts flag defaults to true.
     */
    private fun decodePendingJob(raw: String): PendingSmartPlan? = runCatching {
        val json = JSONObject(raw)
        PendingSmartPlan(
            jobId = json.getString("jobId"),
            profile = decodeProfile(json.getJSONObject("profile").toString())!!,
            startDateMillis = json.getLong("startDate"),
            countsAgainstDailyLimit = json.optBoolean("counts", true)
        )
    }.getOrNull()

    /**
     * Only body parts and exercise ids take part, so two plans with different sets or reps but the
     * same order, such as "Chest:bench,fly|Legs:squat", count as the same.
     */
    private fun planSignature(plan: GeneratedWorkoutPlan): String =
        plan.days.joinToString("|") { day ->
            day.bodyPart + ":" + day.exercises.joinToString(",") { it.exerciseId }
        }
}
