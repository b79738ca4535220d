package com.dorrera.app.ui

/**
 * rawValue is the stored and sent form, and the key of the goal mappings; title is the label shown
 * and sent.
 */
enum class PlanGoal(val rawValue: String, val title: String) {
    MuscleGain("muscle_gain", "增肌"),
    FatLoss("fat_loss", "减脂"),
    Strength("strength", "力量"),
    Health("health", "健康"),
    BodyShape("body_shape", "塑形"),
}
