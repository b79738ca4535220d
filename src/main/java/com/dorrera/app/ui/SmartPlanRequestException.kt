/*
 * Exception that carries an integer status code alongside its message.
 */
package com.dorrera.app.ui

class SmartPlanRequestException(
    val statusCode: Int,
    message: String
) : Exception(message)
