/*
 * Holds one pose point's x, y, z coordinates plus visibility and presence values, all as floats.
 */
package com.dorrera.app.ui

data class PosePoint(
    val x: Float,
    val y: Float,
    val z: Float,
    val visibility: Float,
    val presence: Float,
)
