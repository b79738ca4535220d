/*
 * Keeps a device's workout history as one JSON array string in private SharedPreferences. load
 * decodes and sorts that array newest first, and every lookup re-reads it through load. The two
 * upsert methods build a record from the live session's logged sets, replace the stored record
 * with the same id or put it at the front, then write the whole list back through save. encode and
 * decode must use the same JSON keys so that saved records read back intact.
 */
package com.dorrera.app.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.UUID

object WorkoutRecordRepository {
    private const val preferencesName = "workout-records"
    private const val recordsKey = "records"

    /**
     * If any element fails to parse, runCatching discards the whole list, not just the bad entry,
     * so the caller gets an empty history.
     */
    fun load(context: Context): List<WorkoutRecord> {
        val raw = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString(recordsKey, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index -> decode(array.getJSONObject(index)) }
                .sortedByDescending { it.completedAtMillis }
        }.getOrDefault(emptyList())
    }

    /**
     * Scans the freshly loaded list, so each call reads and decodes the whole store again.
     */
    fun record(context: Context, id: String): WorkoutRecord? = load(context).firstOrNull { it.id == id }

    /**
     * With completedOnly set, records still in progress are skipped. Among the records that remain
     * for that day, the one with the latest timestamp wins.
     */
    fun latestOn(context: Context, dateMillis: Long, completedOnly: Boolean = false): WorkoutRecord? = load(context)
        .filter { sameDay(it.completedAtMillis, dateMillis) && (!completedOnly || it.isFinalized) }
        .maxByOrNull { it.completedAtMillis }

    /**
     * Only one planned record is kept per calendar day: it is found by day, not by id, and
     * rewritten on every call.
     */
    fun upsertPlanned(
        context: Context,
        session: TrainingSessionState,
        exercises: List<TrainingPlanExercise>,
        title: String,
        bodyPart: String,
        estimatedMinutes: Int,
    ): List<WorkoutRecord> {
        // Nothing logged yet: leave the stored records untouched.
        if (session.setRecords.values.all { records -> records.isEmpty() }) return load(context)

        // completedAtMillis is reset to the time of each save, so a record that is saved again
        // moves to the top of the sorted history.
        val now = System.currentTimeMillis()
        val existing = load(context).toMutableList()
        // Only today's planned record is reused; a planned record from an earlier day is left as
        // it is and a new one is created.
        val planned = existing.firstOrNull {
            it.source == WorkoutRecordSource.Planned && sameDay(it.completedAtMillis, now)
        }
        val record = WorkoutRecord(
            id = planned?.id ?: "planned-${planDateKey(now)}",
            source = WorkoutRecordSource.Planned,
            completedAtMillis = now,
            title = title,
            bodyPart = bodyPart,
            estimatedMinutes = estimatedMinutes,
            exercises = exercises.map { exercise ->
                WorkoutRecordExercise(
                    id = exercise.id,
                    exerciseId = exercise.libraryId,
                    name = exercise.name,
                    sets = exercise.sets,
                    reps = exercise.reps,
                    restSeconds = exercise.restSeconds,
                    setRecords = session.setRecords[exercise.id].orEmpty(),
                )
            },
            isFinalized = session.workoutCompleted,
        )
        val index = existing.indexOfFirst { it.id == record.id }
        // A new record goes to the front, which matches the newest-first order returned by load.
        if (index >= 0) existing[index] = record else existing.add(0, record)
        save(context, existing)
        return existing.sortedByDescending { it.completedAtMillis }
    }

    /**
     * The caller must pass back the returned id on later calls; otherwise each call creates a
     * separate temporary record.
     */
    fun upsertTemporary(
        context: Context,
        recordId: String?,
        session: TrainingSessionState,
        exercises: List<TrainingPlanExercise>,
    ): Pair<String, List<WorkoutRecord>> {
        // Nothing logged yet: keep (or create) the id but store nothing.
        if (session.setRecords.values.all { records -> records.isEmpty() }) return (recordId ?: UUID.randomUUID().toString()) to load(context)

        // The same id is created here and in the early return above, so the caller holds a stable
        // id even before anything is stored.
        val id = recordId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val existing = load(context).toMutableList()
        // Title and body part are fixed. The time estimate is eight minutes per exercise, so five
        // exercises give 40.
        val record = WorkoutRecord(
            id = id,
            source = WorkoutRecordSource.Temporary,
            completedAtMillis = now,
            title = "临时训练",
            bodyPart = "full_body",
            estimatedMinutes = exercises.size * 8,
            exercises = exercises.map { exercise ->
                WorkoutRecordExercise(
                    id = exercise.id,
                    exerciseId = exercise.libraryId,
                    name = exercise.name,
                    sets = exercise.sets,
                    reps = exercise.reps,
                    restSeconds = exercise.restSeconds,
                    setRecords = session.setRecords[exercise.id].orEmpty(),
                )
            },
            isFinalized = session.workoutCompleted,
        )
        val index = existing.indexOfFirst { it.id == id }
        if (index >= 0) existing[index] = record else existing.add(0, record)
        save(context, existing)
        return id to existing.sortedByDescending { it.completedAtMillis }
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences update at once, so
     * an immediate load sees the new list.
     */
    private fun save(context: Context, records: List<WorkoutRecord>) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
            .putString(recordsKey, JSONArray(records.map(::encode)).toString())
            .apply()
    }

    private fun encode(record: WorkoutRecord): JSONObject = JSONObject()
        .put("id", record.id)
        .put("source", record.source.rawValue)
        .put("completedAt", record.completedAtMillis)
        .put("title", record.title)
        .put("bodyPart", record.bodyPart)
        .put("estimatedMinutes", record.estimatedMinutes)
        .put("finalized", record.isFinalized)
        .put(
            "exercises",
            JSONArray(record.exercises.map { exercise ->
                JSONObject()
                    .put("id", exercise.id)
                    .put("exerciseId", exercise.exerciseId)
                    .put("name", exercise.name)
                    .put("sets", exercise.sets)
                    .put("reps", exercise.reps)
                    .put("restSeconds", exercise.restSeconds)
                    .put(
                        "setRecords",
                        JSONArray(exercise.setRecords.map { set ->
                            JSONObject()
                                .put("setIndex", set.setIndex)
                                .put("reps", set.reps)
                                .put("weightKg", set.weightKg)
                                .put("rir", set.rir)
                                .put("durationSeconds", set.durationSeconds)
                        }),
                    )
            }),
        )

    /**
     * Missing required fields make the get calls throw, and load catches that.
     */
    private fun decode(json: JSONObject): WorkoutRecord {
        val exercisesJson = json.getJSONArray("exercises")
        // An unknown or missing source falls back to Planned. Missing setRecords becomes an empty
        // list, and a missing finalized flag reads as false.
        return WorkoutRecord(
            id = json.getString("id"),
            source = WorkoutRecordSource.entries.firstOrNull { it.rawValue == json.optString("source") } ?: WorkoutRecordSource.Planned,
            completedAtMillis = json.getLong("completedAt"),
            title = json.getString("title"),
            bodyPart = json.getString("bodyPart"),
            estimatedMinutes = json.getInt("estimatedMinutes"),
            exercises = List(exercisesJson.length()) { index ->
                val exercise = exercisesJson.getJSONObject(index)
                val setsJson = exercise.optJSONArray("setRecords") ?: JSONArray()
                WorkoutRecordExercise(
                    id = exercise.getString("id"),
                    exerciseId = exercise.getString("exerciseId"),
                    name = exercise.getString("name"),
                    sets = exercise.getInt("sets"),
                    reps = exercise.getString("reps"),
                    restSeconds = exercise.getInt("restSeconds"),
                    setRecords = List(setsJson.length()) { setIndex ->
                        val set = setsJson.getJSONObject(setIndex)
                        TrainingSetRecord(
                            setIndex = set.getInt("setIndex"),
                            reps = set.getInt("reps"),
                            weightKg = set.getDouble("weightKg"),
                            rir = set.getInt("rir"),
                            durationSeconds = set.getInt("durationSeconds"),
                        )
                    },
                )
            },
            isFinalized = json.optBoolean("finalized"),
        )
    }

    /**
     * Compares the year and the day of the year in the default Calendar's time zone, so two times
     * on either side of local midnight count as different days.
     */
    private fun sameDay(first: Long, second: Long): Boolean {
        val left = Calendar.getInstance().apply { timeInMillis = first }
        val right = Calendar.getInstance().apply { timeInMillis = second }
        return left.get(Calendar.YEAR) == right.get(Calendar.YEAR) && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR)
    }
}
