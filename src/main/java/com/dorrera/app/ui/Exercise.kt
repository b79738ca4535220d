/*
 * File-private record holding an exercise's id, name, subtitle and tags.
 */
package com.dorrera.app.ui

private data class Exercise(val id: String, val name: String, val subtitle: String, val tags: List<String>)
