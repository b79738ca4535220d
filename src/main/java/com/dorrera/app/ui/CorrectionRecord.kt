/*
 * Stores one analysed exercise video with its score, errors, suggestions and captured pose frames.
 */
package com.dorrera.app.ui

/**
 * If not given, pose frames default to empty and video size to 1 by 1.
 */
data class CorrectionRecord(
    val id: String,
    val exerciseId: String,
    val exerciseName: String,
    val videoUri: String,
    val createdAt: Long,
    val score: Int,
    val errors: List<String>,
    val suggestions: List<String>,
    val unlocked: Boolean,
    val poseFrames: List<DetectedPoseFrame> = emptyList(),
    val videoWidth: Int = 1,
    val videoHeight: Int = 1
)
