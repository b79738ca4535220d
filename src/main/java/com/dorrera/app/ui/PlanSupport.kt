package com.dorrera.app.ui

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the bundled exercise library; only videoFile may be absent from an entry.
 */
fun loadLibraryItems(context: Context): List<LibraryItem> {
    val array = JSONArray(context.assets.open("exercise_library.json").bufferedReader().use { it.readText() })
    return List(array.length()) { index ->
        array.getJSONObject(index).run {
            LibraryItem(
                id = getString("id"),
                name = getString("name"),
                summary = getString("summary"),
                primaryMuscles = optJSONArray("primaryMuscles").strings(),
                secondaryMuscles = optJSONArray("secondaryMuscles").strings(),
                equipment = getString("equipment"),
                movement = getString("movement"),
                difficulty = getString("difficulty"),
                scenes = optJSONArray("scenes").strings(),
                asset = optString("asset"),
                benefits = optJSONArray("benefits").strings(),
                steps = optJSONArray("steps").strings(),
                mistakes = optJSONArray("mistakes").strings(),
                videoFile = optString("videoFile"),
            )
        }
    }
}

/**
 * The local calendar day as "yyyy-MM-dd".
 */
fun planDateKey(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

/**
 * Local midnight of the day that holds millis.
 */
fun planDayStart(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Days left in the Monday-started week, the day itself included: Monday gives 7, Sunday 1.
 */
fun remainingDaysInWeek(millis: Long): Int {
    val dayOfWeek = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.DAY_OF_WEEK)
    return 7 - (dayOfWeek + 5) % 7
}

/**
 * A missing array gives an empty list.
 */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

@JvmName("stringsOf")
fun strings(array: JSONArray?): List<String> = array.strings()

/**
 * A missing key or JSON null gives null.
 */
fun nullableString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.getString(key)

/**
 * The "yyyy-MM-dd" days on which a planned workout was finished.
 */
fun completedTrainingDates(context: Context): Set<String> =
    context.getSharedPreferences("training-session", Context.MODE_PRIVATE).getStringSet("completed-dates", emptySet()).orEmpty()

/**
 * Days in the "training-session" preferences' "completed-dates" that fall within the last 7 days,
 * today included.
 */
fun weeklyCompletedTrainingDays(context: Context): Int {
    val completed = completedTrainingDates(context)
    val lastWeek = (0 until 7).map { offset ->
        planDateKey(Calendar.getInstance().apply { add(Calendar.DATE, -offset) }.timeInMillis)
    }
    return completed.count { it in lastWeek }
}

/**
 * The library id inside a training exercise id "<prefix>-<library id>"; an id without a prefix is
 * returned as it is.
 */
fun trainingLibraryExerciseId(id: String): String = id.substringAfter('-')
