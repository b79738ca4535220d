/*
 * Derives summary figures from a WorkoutRecord: its sets, volume, average RIR, a bounded duration,
 * a status label, a muscle title, a best-set volume and an energy estimate. The energy path runs
 * energyKcal through adjustedMetRange for per-exercise MET bands, then calorieRange and
 * roundToNearestFive, comparing a whole-session estimate with a per-exercise sum. muscleTitle and
 * energyKcal read the exercise library through the context, and bestSetVolumeKg and energyKcal
 * read saved repositories.
 */
package com.dorrera.app.ui

import android.content.Context
import java.util.Calendar
import kotlin.math.roundToInt

fun WorkoutRecord.allSets(): List<TrainingSetRecord> = exercises.flatMap { it.setRecords }

fun WorkoutRecord.totalVolumeKg(): Double = allSets().sumOf { it.weightKg * it.reps }

/**
 * Averaging an empty list gives NaN, so a record with no sets yields null.
 */
fun WorkoutRecord.averageRir(): Double? = allSets().map { it.rir }.average().takeIf { !it.isNaN() }

fun WorkoutRecord.durationMinutes(): Int {
    // Allows 8 minutes per set, counts sets below 1 as 1, and never goes under 8; exercises with 3
    // and 0 sets give 24 + 8 = 32.
    val fallbackMinutes = maxOf(8, exercises.sumOf { exercise -> maxOf(exercise.sets, 1) * 8 })
    val reasonableMaxMinutes = maxOf(180, fallbackMinutes * 3)
    // The stored estimate is used only inside 1..max, where max is at least 180 or three times the
    // fallback; with a fallback of 32, an estimate of 0 or 200 becomes 32.
    return estimatedMinutes?.takeIf { it in 1..reasonableMaxMinutes } ?: fallbackMinutes
}

fun WorkoutRecord.statusText(): String {
    val today = Calendar.getInstance()
    val finishedAt = Calendar.getInstance().apply { timeInMillis = completedAtMillis }
    // Compares calendar year and day of year in the device's default time zone, so a timestamp on
    // a later day counts as not before today.
    val isBeforeToday = finishedAt.get(Calendar.YEAR) < today.get(Calendar.YEAR) ||
        (
            finishedAt.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                finishedAt.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)
            )
    // Records from an earlier day, and finalized ones, get the first label; unfinalized records
    // from today get the second.
    return if (isBeforeToday || isFinalized) "已完成" else "已训练"
}

fun WorkoutRecord.muscleTitle(context: Context): String {
    // Primary muscles are gathered in first-seen order without duplicates; exercise ids missing
    // from the library add nothing.
    val libraryById = loadLibraryItems(context).associateBy { it.id }
    val muscleTags = mutableListOf<String>()
    exercises.forEach { exercise ->
        libraryById[exercise.exerciseId]?.primaryMuscles.orEmpty().forEach { tag ->
            if (tag !in muscleTags) muscleTags += tag
        }
    }
    if (muscleTags.isNotEmpty()) return muscleTags.joinToString("·")
    // Without library muscles, known bodyPart keys map to labels and unknown keys are returned
    // unchanged.
    return when (bodyPart) {
        "chest" -> "胸部"
        "back" -> "背部"
        "shoulders" -> "肩部"
        "arms" -> "手臂"
        "core" -> "核心"
        "legs" -> "腿部"
        "lower_body" -> "下肢"
        "back_biceps" -> "背部·二头"
        "full_body" -> "全身"
        "upper_body" -> "上肢"
        "glutes_legs" -> "臀腿"
        "chest_triceps" -> "胸部·三头"
        "shoulders_core" -> "肩部·核心"
        "arms_core" -> "手臂·核心"
        "chest_back" -> "胸背"
        "push" -> "推"
        "pull" -> "拉"
        "glutes" -> "臀部"
        else -> bodyPart
    }
}

/**
 * Scans every saved record, not only the receiver; negative weights or reps count as zero, and no
 * matching set gives 0.0.
 */
fun WorkoutRecord.bestSetVolumeKg(exerciseId: String, context: Context): Double {
    return WorkoutRecordRepository.load(context)
        .flatMap { it.exercises }
        .filter { it.exerciseId == exerciseId }
        .flatMap { it.setRecords }
        .maxOfOrNull { maxOf(0.0, it.weightKg) * maxOf(0, it.reps) } ?: 0.0
}

fun WorkoutRecord.energyKcal(context: Context): Int {
    val profile = PlanRepository.load(context).profile ?: PlanProfile()
    val libraryById = loadLibraryItems(context).associateBy { it.id }
    // Ranges keep the order of exercises, so the index lookup in the per-exercise sum pairs each
    // exercise with its own range.
    val exerciseMetRanges = exercises.map { exercise ->
        adjustedMetRange(libraryById[exercise.exerciseId]?.movement.orEmpty(), exercise.name, profile.goal, profile.experience)
    }
    val fallbackRange = if (exerciseMetRanges.isEmpty()) {
        adjustedMetRange("", "", profile.goal, profile.experience)
    } else {
        Pair(
            exerciseMetRanges.map { it.first }.average(),
            exerciseMetRanges.map { it.second }.average()
        )
    }
    val dayEstimate = calorieRange(durationMinutes().toDouble(), fallbackRange, profile.weightKg)
    val breakdownEstimate = exercises.mapIndexed { index, exercise ->
        val activeMinutes = (maxOf(exercise.sets, 1) * 30.0 + maxOf(exercise.sets - 1, 0) * exercise.restSeconds) / 60.0
        calorieRange(maxOf(activeMinutes, 2.0), exerciseMetRanges.getOrElse(index) { fallbackRange }, profile.weightKg)
    }.fold(Pair(0, 0)) { total, range -> Pair(total.first + range.first, total.second + range.second) }
    // Each bound takes the larger of the two estimates, and the result is their midpoint using
    // integer division.
    val minKcal = maxOf(dayEstimate.first, breakdownEstimate.first)
    val maxKcal = maxOf(dayEstimate.second, breakdownEstimate.second)
    return (minKcal + maxKcal) / 2
}

private fun adjustedMetRange(
    movement: String,
    displayName: String,
    goal: PlanGoal,
    experience: PlanExperience
): Pair<Double, Double> {
    val base = when {
        movement == "灵活性/拉伸" || movement == "拉伸" -> Pair(2.0, 2.5)
        movement == "核心训练" -> Pair(3.0, 4.0)
        movement == "爆发力" -> Pair(6.0, 8.0)
        movement in listOf("深蹲", "髋主导", "弓步") -> Pair(5.0, 6.0)
        listOf("深蹲", "硬拉", "弓步").any { displayName.contains(it) } -> Pair(5.0, 6.0)
        movement in listOf("推", "拉") -> Pair(4.0, 5.0)
        movement == "孤立训练" -> Pair(3.0, 4.0)
        else -> Pair(3.5, 5.0)
    }
    val goalAdjusted = when (goal) {
        PlanGoal.FatLoss -> Pair(base.first + 0.3, base.second + 0.5)
        PlanGoal.Strength -> Pair(base.first, base.second + 0.3)
        PlanGoal.Health -> Pair(base.first - 0.2, base.second - 0.2)
        PlanGoal.MuscleGain, PlanGoal.BodyShape -> base
    }
    val experienceAdjusted = when (experience) {
        PlanExperience.Beginner -> Pair(goalAdjusted.first - 0.2, goalAdjusted.second - 0.3)
        PlanExperience.Intermediate -> goalAdjusted
        PlanExperience.Advanced -> Pair(goalAdjusted.first + 0.2, goalAdjusted.second + 0.3)
    }
    // Floors the minimum at 1.8 and keeps the maximum at least 0.4 above it; a stretch under
    // Health and Beginner goes 2.0–2.5 → 1.8–2.3 → 1.6–2.0 → 1.8–2.2.
    val minMet = maxOf(experienceAdjusted.first, 1.8)
    return Pair(minMet, maxOf(experienceAdjusted.second, minMet + 0.4))
}

/**
 * Uses kcal = MET × kg × hours with minutes floored at 1 and weight at 35; MET 4–5, 70 kg and 60
 * minutes give 280–350, and the maximum stays at least 5 above the minimum.
 */
private fun calorieRange(minutes: Double, metRange: Pair<Double, Double>, weightKg: Int): Pair<Int, Int> {
    val durationHours = maxOf(minutes, 1.0) / 60.0
    val safeWeightKg = maxOf(weightKg, 35)
    val minKcal = roundToNearestFive(metRange.first * safeWeightKg * durationHours)
    val maxKcal = maxOf(minKcal + 5, roundToNearestFive(metRange.second * safeWeightKg * durationHours))
    return Pair(minKcal, maxKcal)
}

/**
 * Rounds to the nearest multiple of five, never below 5; 12.4 gives 10 and 0 gives 5.
 */
private fun roundToNearestFive(value: Double): Int = maxOf((value / 5.0).roundToInt() * 5, 5)
