/*
 * IllegalStateException subclass with no message, so catching it by type is the only way to tell
 * it apart.
 */
package com.dorrera.app.ui

class IncompleteBodyCaptureException : IllegalStateException()
