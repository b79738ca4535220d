/*
 * Routes to an exercise's screen by its id, or to the training screen when no exercise is given.
 */
package com.dorrera.app.ui

import androidx.navigation.NavHostController

suspend fun navigateToExercise(exercise: TrainingPlanExercise?, navController: NavHostController) {
    if (exercise == null) {
        navController.navigate("training")
        return
    }
    navController.navigate("training-exercise/${exercise.id}") {
        // Also removes the workout destination itself from the back stack.
        popUpTo("workout") { inclusive = true }
    }
}
