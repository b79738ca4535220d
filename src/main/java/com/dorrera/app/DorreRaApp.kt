package com.dorrera.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorrera.app.ui.GrowthScreen
import com.dorrera.app.ui.HomeScreen
import com.dorrera.app.ui.PlanDay
import com.dorrera.app.ui.PlanExercise
import com.dorrera.app.ui.PlanSettingsScreen
import com.dorrera.app.ui.RecordDetailScreen
import com.dorrera.app.ui.RecordsScreen
import com.dorrera.app.ui.TemporaryWorkoutRepository
import com.dorrera.app.ui.TemporaryWorkoutScreen
import com.dorrera.app.ui.TrainingExerciseScreen
import com.dorrera.app.ui.TrainingSessionState
import com.dorrera.app.ui.TrainingSummaryScreen
import com.dorrera.app.ui.WorkoutRecordRepository
import com.dorrera.app.ui.WorkoutScreen
import com.dorrera.app.ui.completedTrainingDates
import com.dorrera.app.ui.navigateToExercise
import com.dorrera.app.ui.planDateKey
import com.dorrera.app.ui.trainingExercises
import com.dorrera.app.ui.trainingLibraryExerciseId
import kotlinx.coroutines.launch

/**
 * The app's start: one NavHost over every screen. The workout being trained (a plan day, or the
 * temporary workout as a day of its own) and its session live here, so that the training screens
 * share them.
 */
@Composable
fun DorreRaApp() {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            val context = LocalContext.current
            val navController = rememberNavController()
            val scope = rememberCoroutineScope()
            var session by remember { mutableStateOf(TrainingSessionState()) }
            var workoutDay by remember { mutableStateOf<PlanDay?>(null) }
            var temporary by remember { mutableStateOf(false) }
            val title = { day: PlanDay -> if (temporary) "临时训练" else "第 ${day.dayIndex} 天训练" }

            fun saveRecord() {
                val day = workoutDay ?: return
                if (temporary) {
                    val (id, _) = WorkoutRecordRepository.upsertTemporary(
                        context, TemporaryWorkoutRepository.recordId(context), session, trainingExercises(day)
                    )
                    TemporaryWorkoutRepository.saveRecordId(context, id)
                } else {
                    WorkoutRecordRepository.upsertPlanned(context, session, trainingExercises(day), title(day), day.bodyPart, day.estimatedMinutes)
                }
            }

            fun openNextExercise() {
                val next = workoutDay?.let(::trainingExercises).orEmpty().firstOrNull {
                    it.id !in session.completedExerciseIds && it.id !in session.skippedExerciseIds
                }
                scope.launch { navigateToExercise(next, navController) }
            }

            fun startWorkout(day: PlanDay, isTemporary: Boolean) {
                // A new day, or a finished session, starts a fresh session; otherwise it goes on.
                if (day != workoutDay || isTemporary != temporary || session.workoutCompleted) session = TrainingSessionState()
                workoutDay = day
                temporary = isTemporary
                openNextExercise()
            }

            NavHost(navController, startDestination = "home", modifier = Modifier.safeDrawingPadding()) {
                composable("home") { HomeScreen(session) { route -> navController.navigate(route) } }
                composable("settings") { PlanSettingsScreen { navController.popBackStack() } }
                composable("growth") { GrowthScreen(session) }
                composable("records") { RecordsScreen { id -> navController.navigate("record/$id") } }
                composable("record/{id}") { entry -> RecordDetailScreen(entry.arguments?.getString("id").orEmpty()) }
                composable("workout") { WorkoutScreen { day -> startWorkout(day, false) } }
                composable("temporary") {
                    TemporaryWorkoutScreen { exercises ->
                        val day = PlanDay(0, 0, "full_body", exercises.size * 8, exercises.map {
                            PlanExercise(it.id, trainingLibraryExerciseId(it.id), it.name, it.sets, it.reps.toString(), it.restSeconds, it.notes)
                        })
                        startWorkout(day, true)
                    }
                }
                composable("training-exercise/{id}") { entry ->
                    val id = entry.arguments?.getString("id").orEmpty()
                    TrainingExerciseScreen(
                        exercise = workoutDay?.let(::trainingExercises).orEmpty().firstOrNull { it.id == id },
                        records = session.setRecords[id].orEmpty(),
                        onLog = { record ->
                            session = session.copy(setRecords = session.setRecords + (id to session.setRecords[id].orEmpty() + record))
                            saveRecord()
                        },
                        onDone = { skipped ->
                            session = if (skipped) {
                                session.copy(skippedExerciseIds = session.skippedExerciseIds + id)
                            } else {
                                session.copy(completedExerciseIds = session.completedExerciseIds + id)
                            }
                            openNextExercise()
                        },
                    )
                }
                composable("training") {
                    TrainingSummaryScreen(
                        title = workoutDay?.let(title).orEmpty(),
                        day = workoutDay,
                        session = session,
                        onFinish = {
                            session = session.copy(workoutCompleted = true)
                            saveRecord()
                            if (temporary) {
                                TemporaryWorkoutRepository.saveExercises(context, emptyList())
                                TemporaryWorkoutRepository.saveRecordId(context, null)
                            } else {
                                markTrainedToday(context)
                            }
                        },
                        onHome = { navController.popBackStack("home", false) },
                    )
                }
            }
        }
    }
}

/**
 * Adds today to the "training-session" preferences' "completed-dates".
 */
private fun markTrainedToday(context: Context) {
    val dates = completedTrainingDates(context) + planDateKey(System.currentTimeMillis())
    context.getSharedPreferences("training-session", Context.MODE_PRIVATE).edit().putStringSet("completed-dates", dates).apply()
}
