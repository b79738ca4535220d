/*
 * Persists a temporary workout's exercise list and an optional record id in private shared
 * preferences. The exercises are stored as one JSON array string under a single key. Saving an
 * empty list removes that key. Loading treats a missing key or any parse failure as an empty list.
 * The record id is stored under its own key and is removed when saved as null, and both writes go
 * through apply, so they are committed asynchronously.
 */
package com.dorrera.app.ui

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object TemporaryWorkoutRepository {
    private const val preferencesName = "temporary-workout"
    fun loadExercises(context: Context): List<HomePlanExercise> {
        val json = context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString("exercises", null)
            ?: return emptyList()

        // Any malformed JSON or a missing required field throws inside runCatching, so the whole
        // list is discarded instead of returning a partial one.
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Notes are read with optString, so an entry without them still loads.
                    add(
                        HomePlanExercise(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            sets = item.getInt("sets"),
                            reps = item.getInt("reps"),
                            restSeconds = item.getInt("restSeconds"),
                            notes = item.optString("notes")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveExercises(context: Context, exercises: List<HomePlanExercise>) {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val editor = preferences.edit()

        // Removing the key makes a later load return an empty list through the null branch without
        // parsing anything.
        if (exercises.isEmpty()) {
            editor.remove("exercises")
        } else {
            val array = JSONArray()
            exercises.forEach { exercise ->
                array.put(
                    JSONObject().apply {
                        put("id", exercise.id)
                        put("name", exercise.name)
                        put("sets", exercise.sets)
                        put("reps", exercise.reps)
                        put("restSeconds", exercise.restSeconds)
                        put("notes", exercise.notes)
                    }
                )
            }
            editor.putString("exercises", array.toString())
        }

        editor.apply()
    }

    fun recordId(context: Context): String? {
        return context
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString("record-id", null)
    }

    fun saveRecordId(context: Context, id: String?) {
        val editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
        // Null clears the stored id, so recordId returns null afterwards.
        if (id == null) {
            editor.remove("record-id")
        } else {
            editor.putString("record-id", id)
        }
        editor.apply()
    }
}
