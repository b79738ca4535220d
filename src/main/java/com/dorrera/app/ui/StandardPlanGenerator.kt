/*
 * Builds a workout plan for the rest of the current week from bundled exercise data and a user
 * profile. generate scales the weekly frequency to the days left, loads the exercise library and
 * the goal mappings from assets, and filters exercises by equipment and injury. It then takes one
 * template per session and fills each day through selectExercises, which ranks candidates with
 * score and genderBonus and may swap one in through ensureSupplement. A single prescription
 * supplies sets, reps, rest and minutes for every exercise. One set of chosen ids is shared across
 * days, so earlier days pick first and later days are pushed toward other exercises.
 */
package com.dorrera.app.ui

import android.content.Context
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state between calls apart from the fixed templates at the end. Every generate call
 * reads both asset sources again, so a plan depends on earlier ones only through previousPlan.
 */
object StandardPlanGenerator {

    /**
     * Asset reads can throw IOException or JSONException, and each require throws
     * IllegalArgumentException when no exercise survives filtering or when a day ends up empty.
     */
    @Throws(IOException::class, JSONException::class)
    fun generate(
        context: Context,
        originalProfile: PlanProfile,
        gender: PlanGender,
        startDateMillis: Long,
        previousPlan: GeneratedWorkoutPlan?
    ): GeneratedWorkoutPlan {
        val remainingDays = remainingDaysInWeek(startDateMillis)
        // Scales the frequency by the share of the week that is left, rounds up, then clamps it to
        // at least 1 and at most remainingDays. For example, 4 sessions with 3 days left gives
        // 4*3/7 = 1.71, rounded up to 2.
        val weeklyFrequency = max(ceil(originalProfile.weeklyFrequency * remainingDays / 7.0).toInt(), 1)
            .coerceAtMost(remainingDays)
        // Every later step reads the scaled frequency from this copy, including template choice,
        // exercise count and the prescription.
        val profile = originalProfile.copy(weeklyFrequency = weeklyFrequency)
        val exercises = loadLibraryItems(context)
        val mappings = loadMappings(context)
        // Candidates are looked up by the goal's rawValue, which is the key used in the
        // goalToExercises section of the mappings asset.
        val goalCandidates = mappings.candidates[profile.goal.rawValue].orEmpty()
        val candidateById = goalCandidates.associateBy { it.exerciseId }
        val exerciseById = exercises.associateBy { it.id }
        // Keeps the mapping order and silently drops mapped ids that have no entry in the library.
        val mappedExercises = goalCandidates.mapNotNull { exerciseById[it.exerciseId] }
        // The fallback accepts any library item whose per-goal score in exerciseDetails is at
        // least 3, the same cutoff that score applies.
        val fallbackExercises = exercises.filter { (mappings.scores[it.id]?.get(profile.goal.rawValue) ?: 0) >= 3 }
        // The fallback is used only when none of the goal's mapped ids exist in the library. The
        // result is then narrowed by equipment and injury.
        val baseCandidates = constrainedExercises(mappedExercises.ifEmpty { fallbackExercises }, profile)
        require(baseCandidates.isNotEmpty()) { "无法根据当前条件生成训练计划" }

        val adaptivePlan = PlanRepository.shouldUseAdaptiveStrategy(context)
        val templates = templates(profile.weeklyFrequency, adaptivePlan)
        val prescription = prescription(profile, gender)
        // Ids of every exercise in the previous plan. score penalises these ids, and
        // selectExercises limits how many can be reused on one day.
        val excludedIds = previousPlan?.days?.flatMap { it.exercises }?.map { it.exerciseId }?.toSet().orEmpty()
        // Shared by every day's selection and filled in day order. score subtracts 18 for ids
        // already in it, so later days lean toward exercises not yet used this week.
        val globallyUsed = linkedSetOf<String>()

        val planDays = templates.mapIndexed { index, template ->
            val planExercises = selectExercises(
                baseCandidates, template, profile, gender, prescription, mappings,
                candidateById, excludedIds, adaptivePlan, globallyUsed
            ).map { exercise ->
                val candidate = candidateById[exercise.id]
                // Prefers the mapping's first listed reason and falls back to the library summary
                // when there is no candidate or no reason.
                val reason = candidate?.reasons?.firstOrNull()
                    ?: exercise.summary
                PlanExercise(
                    id = "${index + 1}-${exercise.id}",
                    exerciseId = exercise.id,
                    name = exercise.name,
                    sets = prescription.sets,
                    reps = prescription.reps,
                    restSeconds = prescription.restSeconds,
                    notes = "${prescription.note} $reason"
                )
            }
            PlanDay(
                id = index + 1,
                dayIndex = index + 1,
                bodyPart = template.bodyPart,
                estimatedMinutes = prescription.estimatedMinutes,
                exercises = planExercises
            )
        }
        // A day can stay empty when every candidate scores 0 or less for its template. In that
        // case the whole generation fails rather than returning a partial plan.
        require(planDays.all { it.exercises.isNotEmpty() }) { "无法根据当前条件生成训练计划" }
        // There is one template per session, and the frequency is already capped at remainingDays,
        // so this cut only trims the list when that cap holds.
        return GeneratedWorkoutPlan(1, planDays.take(remainingDays))
    }

    @Throws(IOException::class, JSONException::class)
    private fun loadMappings(context: Context): GoalMappings {
        // The asset is expected to have an exerciseDetails object mapping each exercise id to
        // goalScores (goal key to integer), and a goalToExercises object mapping each goal key to
        // an array of candidate objects. A missing required key throws JSONException.
        val root = JSONObject(context.assets.open("exercise_goal_mappings.json")
            .bufferedReader()
            .use { it.readText() })
        val details = root.getJSONObject("exerciseDetails")
        val scores = mutableMapOf<String, Map<String, Int>>()
        details.keys().forEach { id ->
            val goalScores = details.getJSONObject(id).getJSONObject("goalScores")
            scores[id] = goalScores.keys().asSequence().associateWith { goalScores.getInt(it) }
        }
        val goalList = root.getJSONObject("goalToExercises")
        val candidates = mutableMapOf<String, List<GoalCandidate>>()
        goalList.keys().forEach { goal ->
            val array = goalList.getJSONArray(goal)
            // Keeps the file order of each goal's array, which becomes the order of
            // mappedExercises before ranking.
            candidates[goal] = List(array.length()) { index ->
                val item = array.getJSONObject(index)
                GoalCandidate(
                    item.getString("exerciseId"), item.getInt("score"),
                    item.optJSONArray("effects").strings(), item.optJSONArray("reasons").strings()
                )
            }
        }
        return GoalMappings(scores, candidates)
    }

    private fun templates(frequency: Int, adaptive: Boolean): List<PlanTemplate> {
        // Only frequencies 1 to 6 have a split. Any other value gives no templates and therefore
        // no days.
        val base = when (frequency) {
            1 -> listOf(fullBody)
            2 -> listOf(chestBack, glutesLegs)
            3 -> listOf(chestBack, shouldersCore, glutesLegs)
            4 -> listOf(chestTriceps, backBiceps, shouldersCore, glutesLegs)
            5 -> listOf(chestTriceps, backBiceps, shouldersCore, legs, glutes)
            6 -> listOf(chestTriceps, backBiceps, shouldersCore, legs, glutes, armsCore)
            else -> emptyList()
        }
        // Adaptive mode rotates only splits with three or more days, so one-day and two-day plans
        // keep their fixed order.
        if (!adaptive || base.size <= 2) return base
        // Moves the first day to the end. For example, the 4-day split becomes backBiceps,
        // shouldersCore, glutesLegs, chestTriceps.
        var rotated = base.drop(1) + base.first()
        // A second rotation runs when the new first day is a lower-body template, so the week does
        // not open with legs.
        if (rotated.first().bodyPart in setOf("glutes_legs", "legs", "glutes", "lower_body")) {
            rotated = rotated.drop(1) + rotated.first()
        }
        return rotated
    }

    private fun selectExercises(
        baseCandidates: List<LibraryItem>,
        template: PlanTemplate,
        profile: PlanProfile,
        gender: PlanGender,
        prescription: PlanPrescription,
        mappings: GoalMappings,
        candidateById: Map<String, GoalCandidate>,
        excludedIds: Set<String>,
        adaptivePlan: Boolean,
        globallyUsed: MutableSet<String>
    ): List<LibraryItem> {
        // The day's target size, with recentLimit as half of it. For example, limit 5 allows 2
        // exercises from the previous plan and limit 3 allows 1.
        val limit = exerciseCount(profile)
        val recentLimit = max(1, limit / 2)
        // Each score call sees how many ids have been used so far this week, so the same exercise
        // ranks differently on later days. Scores of 0 or below drop the exercise entirely.
        val ranked = baseCandidates.mapNotNull { exercise ->
            val value = score(
                exercise, template, profile, gender, mappings,
                candidateById[exercise.id], exercise.id in globallyUsed,
                exercise.id in excludedIds, adaptivePlan
            )
            if (value > 0) exercise to value else null
        }.sortedWith(compareByDescending<Pair<LibraryItem, Int>> { it.second }
            .thenBy { difficultyRank(it.first.difficulty) }
            .thenBy { it.first.name })

        val selected = mutableListOf<LibraryItem>()
        var recentCount = 0
        for ((exercise, _) in ranked) {
            if (selected.size >= limit) break
            // 优先本日和全周多覆盖，但允许评分足够时留下不超过一半的动作连续复习。
            if (exercise.id in globallyUsed && selected.size >= max(2, limit - 1)) continue
            // Previous-plan exercises stop being taken after recentLimit of them are on this day.
            if (exercise.id in excludedIds && recentCount >= recentLimit) continue
            if (selected.none { it.id == exercise.id }) {
                selected += exercise
                if (exercise.id in excludedIds) recentCount++
                globallyUsed += exercise.id
            }
        }
        // The second pass fills any remaining slots in rank order and ignores both reuse rules, so
        // the day reaches its limit whenever enough exercises scored above 0.
        if (selected.size < limit) {
            for ((exercise, _) in ranked) {
                if (selected.size >= limit) break
                if (selected.none { it.id == exercise.id }) {
                    selected += exercise
                    globallyUsed += exercise.id
                }
            }
        }
        // Runs last so the direct-supplement swap can override the ranking for the split
        // templates.
        ensureSupplement(selected, ranked.map { it.first }, template, globallyUsed)
        return selected
    }

    private fun ensureSupplement(
        selected: MutableList<LibraryItem>,
        candidates: List<LibraryItem>,
        template: PlanTemplate,
        globallyUsed: MutableSet<String>
    ) {
        // Only these three split days require a direct exercise for an assisting muscle. Every
        // other template returns here unchanged.
        val muscle = when (template.bodyPart) {
            "back_biceps" -> "肱二头肌"
            "shoulders_core" -> "核心"
            "chest_triceps" -> "肱三头肌"
            else -> return
        }
        fun hasDirectSupplement(exercise: LibraryItem): Boolean {
            if (muscle !in exercise.primaryMuscles) return false
            // For the core label, a core-training movement or core as the only primary muscle
            // qualifies. For the arm labels, only isolation movements qualify.
            return if (muscle == "核心") {
                exercise.movement == "核心训练" || exercise.primaryMuscles == listOf("核心")
            } else {
                exercise.movement == "孤立训练"
            }
        }

        if (selected.any(::hasDirectSupplement)) return
        // The replacement is the highest-ranked qualifying exercise not already chosen. If nothing
        // qualifies, the day stays as it is.
        val replacement = candidates.firstOrNull {
            hasDirectSupplement(it) && selected.none { selectedItem -> selectedItem.id == it.id }
        } ?: return
        // Replaces the last pick that neither hits the supplement muscle nor any primary muscle of
        // the template, and falls back to the last slot. The displaced id remains in globallyUsed.
        val replaceIndex = selected.indexOfLast { exercise ->
            muscle !in exercise.primaryMuscles &&
                exercise.primaryMuscles.none { it in template.primary }
        }.takeIf { it >= 0 } ?: selected.lastIndex
        // lastIndex is -1 for an empty selection, and this guard skips the swap in that case.
        if (replaceIndex >= 0) {
            selected[replaceIndex] = replacement
            globallyUsed += replacement.id
        }
    }

    private fun score(
        exercise: LibraryItem,
        template: PlanTemplate,
        profile: PlanProfile,
        gender: PlanGender,
        mappings: GoalMappings,
        candidate: GoalCandidate?,
        alreadySelected: Boolean,
        recentlyUsed: Boolean,
        adaptivePlan: Boolean
    ): Int {
        // The mapping candidate's score wins over the per-exercise goal score. An exercise with
        // neither scores 0, which removes it.
        val goalScore = candidate?.score ?: mappings.scores[exercise.id]?.get(profile.goal.rawValue) ?: 0
        if (goalScore < 3) return 0
        val muscles = exercise.primaryMuscles.toSet()
        val primaryHits = template.primary.count { it in muscles }
        val secondaryHits = template.secondary.count { it in muscles }
        val patternMatch = exercise.movement in template.patterns
        val stretch = exercise.movement in setOf("灵活性/拉伸", "拉伸")
        val explosive = exercise.movement == "爆发力"
        // Difficulty labels outside the known three rank 3, which is above every maxDifficulty, so
        // such exercises are always excluded.
        if (difficultyRank(exercise.difficulty) > maxDifficulty(profile)) return 0
        // Equipment was already filtered by constrainedExercises, whose injury fallback drops it.
        if (!matchesConstraints(exercise, profile.copy(availableEquipment = emptyList()))) return 0
        if (stretch && profile.goal != PlanGoal.Health) return 0
        if (explosive && (profile.experience == PlanExperience.Beginner || profile.age >= 45 || bmi(profile) >= 28.0)) return 0
        // Arm-muscle exercises are allowed only as isolation movements. This also means
        // ensureSupplement can only find isolation arm work among ranked items.
        if (muscles.any { it in setOf("肱二头肌", "肱三头肌") } && exercise.movement != "孤立训练") return 0

        // Base value from goal fit and template fit. For example, goal score 4 with one primary
        // hit, one secondary hit and a matching pattern gives 48+18+7+10 = 83.
        var value = goalScore * 12 + primaryHits * 18 + secondaryHits * 7 +
            if (patternMatch) 10 else 0
        value += equipmentScore(exercise.equipment, profile.goal, profile.experience)
        if (exercise.difficulty == "新手") value += if (profile.experience == PlanExperience.Beginner) 8 else 3
        if (alreadySelected) value -= 18
        // Penalty for exercises from the previous plan: 38 in adaptive mode, otherwise 30 at five
        // or more sessions a week and 24 below that.
        if (recentlyUsed) value -= if (adaptivePlan) 38 else if (profile.weeklyFrequency >= 5) 30 else 24
        if ("full_body" in (candidate?.effects ?: emptyList()) && template.bodyPart == "full_body") value += 6
        if ("core_stability" in (candidate?.effects ?: emptyList()) && "核心" in template.muscles) value += 5
        if (profile.goal == PlanGoal.FatLoss &&
            exercise.movement in setOf("深蹲", "髋主导", "弓步", "核心训练")
        ) value += 5
        if (profile.goal == PlanGoal.BodyShape && "臀部" in template.primary && "臀部" in muscles) value += 8
        // Free-text preferences are matched by substring, so one character such as "胸" is enough
        // to add 18 to every exercise with that primary muscle.
        val preferenceText = profile.personalPreferences.orEmpty().lowercase()
        if ((preferenceText.contains("胸")) && "胸部" in muscles) value += 18
        if ((preferenceText.contains("臀") || preferenceText.contains("屁股")) && "臀部" in muscles) value += 18
        if ((preferenceText.contains("不要腿粗") || preferenceText.contains("不想腿粗") || preferenceText.contains("少练腿")) &&
            muscles.any { it in setOf("股四头肌", "腘绳肌") }
        ) {
            value -= 18
        }
        if (profile.goal == PlanGoal.Strength && exercise.equipment in setOf("杠铃", "哑铃", "壶铃")) value += 5
        if (profile.goal == PlanGoal.Health && (exercise.equipment == "自重" || exercise.difficulty == "新手")) value += 5
        // Injury bonuses come after the gender bonus, so a beginner bodyweight exercise gets an
        // extra 16 for injured users.
        value += genderBonus(exercise, template, profile, gender, candidate)
        if (profile.age >= 55 && exercise.equipment in setOf("杠铃", "壶铃")) value -= 4
        if (bmi(profile) >= 30.0 && exercise.movement == "弓步") value -= 3
        if (hasInjury(profile) && exercise.difficulty == "新手") value += 10
        if (hasInjury(profile) && exercise.equipment in setOf("自重", "弹力带", "固定器械")) value += 6
        return value
    }

    private fun genderBonus(
        exercise: LibraryItem,
        template: PlanTemplate,
        profile: PlanProfile,
        gender: PlanGender,
        candidate: GoalCandidate?
    ): Int {
        val muscles = exercise.primaryMuscles.toSet()
        // The effects tags come only from the goal mapping candidate. Without one, only movement
        // and equipment decide compound, isolation and weighted, and unilateral is always false.
        val effects = candidate?.effects.orEmpty().toSet()
        val compound = "compound_lift" in effects ||
            exercise.movement in setOf("深蹲", "髋主导", "弓步", "推", "拉")
        val isolation = "isolation" in effects || exercise.movement == "孤立训练"
        val unilateral = "unilateral" in effects
        val weighted = exercise.equipment in setOf("杠铃", "哑铃", "固定器械", "绳索器械", "壶铃", "弹力带")

        // Only Male gets the first table. Any other gender value uses the second table, which
        // names every goal.
        return when (gender) {
            PlanGender.Male -> when (profile.goal) {
                PlanGoal.MuscleGain -> (if (muscles.any { it in setOf("胸部", "背部", "股四头肌", "腘绳肌") }) 7 else 0) +
                    (if (compound) 5 else 0) + (if (weighted) 4 else 0) +
                    (if ("progressive_overload" in effects) 5 else 0)
                PlanGoal.Strength -> (if (compound) 6 else 0) + (if (weighted) 5 else 0) +
                    (if ("progressive_overload" in effects) 6 else 0)
                PlanGoal.BodyShape -> if (muscles.any { it in setOf("胸部", "背部", "肩部") }) 3 else 0
                else -> 0
            }
            else -> when (profile.goal) {
                PlanGoal.BodyShape -> {
                    // For example, a unilateral glute exercise tagged core_stability scores 8 + 5
                    // + 0 + 4 = 17.
                    val base = if (muscles.any { it in setOf("臀部", "腘绳肌", "肩部", "背部", "核心") }) 8 else 0
                    val focus = if (unilateral) 5 else 0
                    val sculpting = if (isolation) 4 else 0
                    val perceived = if ("core_stability" in effects) 4 else 0
                    base + focus + sculpting + perceived
                }
                PlanGoal.MuscleGain -> (if (muscles.any { it in setOf("臀部", "腘绳肌", "肩部", "背部") }) 7 else 0) +
                    (if (unilateral || isolation) 3 else 0) - (if (compound && template.bodyPart == "chest_triceps") 3 else 0)
                PlanGoal.FatLoss -> {
                    val endurance = if ("core_stability" in effects) 4 else if (muscles.any { it in setOf("核心", "臀部", "背部") }) 4 else 0
                    // all() is true for an empty muscle set, so an isolation exercise with no
                    // primary muscles also loses 5 here.
                    endurance - (if (isolation && muscles.all { it in setOf("肱二头肌", "肱三头肌", "前臂") }) 5 else 0)
                }
                PlanGoal.Health -> (if ("joint_friendly" in effects || "core_stability" in effects) 5 else 0) -
                    (if (compound) 2 else 0)
                PlanGoal.Strength -> 0
            }
        }
    }

    private fun prescription(profile: PlanProfile, gender: PlanGender): PlanPrescription {
        var sets: Int
        var reps: String
        var rest: Int
        var minutes: Int
        var note: String

        // Beginners get the same base for every goal, and only the reps differ for fat loss. The
        // goal-specific tables apply only to non-beginners.
        if (profile.experience == PlanExperience.Beginner) {
            sets = 3
            reps = if (profile.goal == PlanGoal.FatLoss) "10-15" else "8-12"
            rest = 90
            minutes = if (profile.weeklyFrequency <= 2) 50 else 45
            note = "新手优先学习动作路径，重量保守，动作稳定优先。"
        } else {
            when (profile.goal) {
                PlanGoal.Strength -> {
                    sets = 4
                    reps = if (profile.experience == PlanExperience.Advanced) "4-6" else "5-8"
                    rest = 150
                    minutes = 60
                    note = "以渐进负重为主，保留 1-2 次余力，不牺牲动作标准。"
                }
                PlanGoal.FatLoss -> {
                    sets = 3
                    reps = "12-15"
                    rest = 60
                    minutes = 45
                    note = "控制组间休息，优先选择多肌群动作提升训练密度。"
                }
                PlanGoal.Health -> {
                    sets = 2
                    reps = "10-12"
                    rest = 75
                    minutes = 40
                    note = "选择低风险、可控动作，重点建立活动能力和核心稳定。"
                }
                else -> {
                    sets = 4
                    reps = "8-12"
                    rest = 90
                    minutes = 50
                    note = "在动作稳定的前提下逐步增加重量或次数。"
                }
            }
        }

        // The later adjustments build on these values in order: age, then gender and goal, then
        // BMI, then injury, then session length. Each later step can override an earlier one.
        if (profile.age >= 55) {
            sets = max(2, sets - 1)
            rest += 15
            note += " 年龄因素已降一点训练量，恢复优先。"
        }
        // Gender and goal tweaks are skipped entirely when any injury keyword is found.
        if (!hasInjury(profile)) {
            // Pairs compare by value, so each branch matches one exact gender and goal
            // combination.
            when (gender to profile.goal) {
                PlanGender.Male to PlanGoal.MuscleGain -> {
                    if (profile.experience != PlanExperience.Beginner) {
                        sets += 1
                        minutes += 5
                        note += " 男性增肌默认保留更高训练容量，重点推进胸背腿主项。"
                    } else {
                        note += " 男性增肌先建立胸背腿基础动作，再逐步增加容量。"
                    }
                }
                PlanGender.Male to PlanGoal.Strength -> {
                    if (profile.experience != PlanExperience.Beginner) {
                        minutes += 5
                        note += " 男性力量目标优先复合负重动作和充分休息。"
                    }
                }
                PlanGender.Female to PlanGoal.BodyShape -> {
                    rest += 10
                    note += " 女性塑形默认更重视臀腿、肩背和核心控制，避免堆叠过多高疲劳动作。"
                }
                PlanGender.Female to PlanGoal.MuscleGain -> {
                    if (profile.experience != PlanExperience.Beginner) {
                        sets = max(3, sets - 1)
                    }
                    note += " 女性增肌默认偏臀腿、肩背和适量容量，优先动作质量和恢复。"
                }
                PlanGender.Female to PlanGoal.FatLoss, PlanGender.Female to PlanGoal.Health -> {
                    sets = min(sets, 3)
                    rest += 10
                    note += " 女性当前目标默认控制疲劳，优先可持续完成和核心稳定。"
                }
                PlanGender.Female to PlanGoal.Strength -> {
                    note += " 力量计划按同等渐进原则安排，不因性别降低强度。"
                }
                else -> Unit
            }
        }

        if (bmi(profile) >= 30.0) {
            rest += 15
            note += " 当前体重压力较高，避免高冲击动作，先保证关节舒适。"
        }
        // The injury override resets sets and reps whatever was set above. It caps minutes at 40,
        // but a session length given later can still raise it.
        if (hasInjury(profile)) {
            sets = 2
            reps = "8-10"
            rest += 15
            minutes = min(minutes, 40)
            note += " 已根据伤病限制降低训练量，只安排轻量新手动作，避开受伤部位压力。"
        }
        // A positive session length replaces the computed minutes, with a floor of 20. For
        // example, 30 minutes turns 3 sets into 2 and adds the time note.
        profile.sessionDurationMinutes?.takeIf { it > 0 }?.let {
            minutes = max(20, it)
            if (minutes <= 35) {
                sets = max(2, sets - 1)
                note += " 单次时长有限，已减少训练量，优先完成主动作。"
            }
        }
        return PlanPrescription(sets, reps, rest, minutes, note)
    }

    /**
     * Injury wins over session length, which wins over the profile-based count. For example, an
     * injured user training three times a week gets 2 exercises per day.
     */
    private fun exerciseCount(profile: PlanProfile): Int = when {
        hasInjury(profile) -> if (profile.weeklyFrequency > 2) 2 else 3
        profile.sessionDurationMinutes != null && profile.sessionDurationMinutes > 0 ->
            if (profile.sessionDurationMinutes <= 35) 3 else if (profile.sessionDurationMinutes <= 50) 4 else baseExerciseCount(profile)
        else -> baseExerciseCount(profile)
    }

    private fun baseExerciseCount(profile: PlanProfile): Int = when {
        profile.age >= 55 || profile.goal == PlanGoal.Health -> if (profile.weeklyFrequency <= 2) 4 else 3
        profile.weeklyFrequency <= 2 -> 5
        profile.experience == PlanExperience.Beginner -> 4
        else -> 5
    }

    /**
     * Three tables: strength goals, non-beginners on other goals apart from health, and everyone
     * else. In the last table bodyweight, bands and fixed machines rank highest.
     */
    private fun equipmentScore(equipment: String, goal: PlanGoal, experience: PlanExperience): Int = when {
        goal == PlanGoal.Strength -> when (equipment) { "哑铃", "壶铃" -> 7; "杠铃" -> if (experience == PlanExperience.Beginner) 2 else 8; "固定器械" -> 5; else -> 2 }
        goal != PlanGoal.Health && experience != PlanExperience.Beginner -> when (equipment) { "哑铃", "固定器械", "绳索器械" -> 6; "壶铃", "自重", "弹力带" -> 5; "杠铃" -> 4; else -> 1 }
        else -> when (equipment) { "哑铃", "绳索器械" -> 5; "壶铃" -> 3; "自重" -> 8; "弹力带", "固定器械" -> 7; else -> 1 }
    }

    private fun maxDifficulty(profile: PlanProfile): Int {
        // Any injury limits exercises to rank 0, the beginner label.
        if (hasInjury(profile)) return 0
        return when (profile.experience) {
            PlanExperience.Beginner -> if (profile.goal == PlanGoal.Strength) 1 else 0
            PlanExperience.Intermediate -> 1
            PlanExperience.Advanced -> if (profile.age >= 55) 1 else 2
        }
    }

    /**
     * Also used as the tie-break in ranking. Unknown labels sort after all known ones.
     */
    fun difficultyRank(value: String): Int = when (value) { "新手" -> 0; "进阶" -> 1; "高阶" -> 2; else -> 3 }
    private fun bmi(profile: PlanProfile): Double {
        val meters = profile.heightCm / 100.0
        // A height of 0 or less yields 0.0, so none of the BMI thresholds can trigger for that
        // profile.
        return if (meters > 0.0) profile.weightKg / (meters * meters) else 0.0
    }
    private fun hasInjury(profile: PlanProfile): Boolean = injuryRisks(profile.injuryLimitations).isNotEmpty()
    /**
     * When an injury filter leaves nothing, the retry drops the equipment rule and keeps
     * injury-safe beginner exercises. Without an injury an empty result is returned, and generate
     * then fails its require.
     */
    private fun constrainedExercises(exercises: List<LibraryItem>, profile: PlanProfile): List<LibraryItem> {
        val constrained = exercises.filter { matchesConstraints(it, profile) }
        if (!hasInjury(profile) || constrained.isNotEmpty()) return constrained
        // 伤病情况下若无可用动作，忽略器械限制，只保留不涉及受伤部位的新手动作。
        val risks = injuryRisks(profile.injuryLimitations)
        return exercises.filter { it.difficulty == "新手" && (exerciseStress(it) intersect risks).isEmpty() }
    }
    private fun matchesConstraints(exercise: LibraryItem, profile: PlanProfile): Boolean {
        // Blank entries are ignored, and an empty list means no equipment restriction.
        val availableEquipment = profile.availableEquipment.filter { it.isNotEmpty() }.toSet()
        if (availableEquipment.isNotEmpty() && exercise.equipment !in availableEquipment) return false
        val risks = injuryRisks(profile.injuryLimitations)
        return risks.isEmpty() || (
            exercise.difficulty == "新手" && exerciseStress(exercise).none { it in risks }
        )
    }

    /**
     * Keyword matching by substring on the lowercased text. For example, text containing both "肩"
     * and "背" yields shoulder and back, and a single mention of "背" alone already flags back.
     */
    private fun injuryRisks(text: String?): Set<String> {
        val lower = text.orEmpty().lowercase()
        val patterns = mapOf(
            "knee" to listOf("膝", "膝盖", "knee"),
            "back" to listOf("腰", "下背", "背", "腰椎", "back"),
            "shoulder" to listOf("肩", "肩膀", "shoulder"),
            "elbow" to listOf("肘", "elbow"),
            "hamstring" to listOf("腘绳", "大腿后侧", "hamstring")
        )
        return patterns.filterValues { tokens -> tokens.any { it.lowercase() in lower } }.keys
    }
    /**
     * Derives risk tags from primary and secondary muscles plus movement. For example, a squat
     * movement always carries knee, and adds back if the exercise also works 背部.
     */
    private fun exerciseStress(exercise: LibraryItem): Set<String> {
        val risks = mutableSetOf<String>()
        val muscles = (exercise.primaryMuscles + exercise.secondaryMuscles).toSet()
        if ("股四头肌" in muscles || exercise.movement in setOf("深蹲", "弓步")) risks += "knee"
        if ("背部" in muscles || exercise.movement == "髋主导") risks += "back"
        if ("肩部" in muscles || exercise.movement == "推") risks += "shoulder"
        if ("肱二头肌" in muscles || "肱三头肌" in muscles) risks += "elbow"
        if ("腘绳肌" in muscles) risks += "hamstring"
        return risks
    }

    /**
     * Each template lists, in order, the body part key, the primary muscles worth 18 points per
     * hit, the secondary muscles worth 7 per hit, and the movement patterns worth 10.
     */
    private val chestBack = PlanTemplate("chest_back", setOf("胸部", "背部"), setOf("斜方肌", "肩部", "肱二头肌", "肱三头肌"), setOf("推", "拉"))
    private val fullBody = PlanTemplate("full_body", setOf("胸部", "背部", "臀部", "股四头肌", "腘绳肌"), setOf("肩部", "核心", "肱二头肌", "肱三头肌"), setOf("推", "拉", "深蹲", "髋主导", "核心训练"))
    private val glutesLegs = PlanTemplate("glutes_legs", setOf("臀部", "股四头肌", "腘绳肌"), setOf("小腿", "核心"), setOf("深蹲", "髋主导", "弓步", "髋外展", "孤立训练"))
    private val chestTriceps = PlanTemplate("chest_triceps", setOf("胸部"), setOf("肱三头肌", "肩部"), setOf("推", "孤立训练"))
    private val backBiceps = PlanTemplate("back_biceps", setOf("背部"), setOf("斜方肌", "肱二头肌"), setOf("拉", "孤立训练"))
    private val shouldersCore = PlanTemplate("shoulders_core", setOf("肩部"), setOf("核心", "斜方肌", "肱三头肌"), setOf("推", "核心训练", "孤立训练"))
    private val legs = PlanTemplate("legs", setOf("股四头肌", "腘绳肌"), setOf("小腿", "臀部", "核心"), setOf("深蹲", "弓步", "孤立训练"))
    private val glutes = PlanTemplate("glutes", setOf("臀部"), setOf("腘绳肌", "股四头肌", "核心"), setOf("髋主导", "弓步", "深蹲", "髋外展", "孤立训练"))
    private val armsCore = PlanTemplate("arms_core", setOf("肱二头肌", "肱三头肌"), setOf("核心", "前臂"), setOf("孤立训练", "核心训练"))
}
