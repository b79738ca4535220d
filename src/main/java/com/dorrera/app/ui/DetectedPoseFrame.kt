/*
 * One detected pose: its landmark points at a millisecond timestamp.
 */
package com.dorrera.app.ui

data class DetectedPoseFrame(
    val timestampMs: Long,
    val landmarks: List<PosePoint>
)
