package com.dorrera.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * An instance can stand in wherever a () -> Unit callback is expected.
 * Each call starts a new report with the captured arguments.
 */
class GrowthReportAction(
    private val context: Context,
    private val completedExerciseIds: Set<String>,
    private val planState: PlanState,
    private val session: TrainingSessionState,
    private val scope: CoroutineScope,
    private val aiLoading: MutableState<Boolean>,
    private val aiError: MutableState<String>,
    private val period: MutableState<GrowthPeriodUi>,
    private val aiReport: MutableState<CoachInsightDocument?>
) : () -> Unit {
    override fun invoke() {
        runReport()
    }

    fun runReport() {
        generateGrowthReport(context, completedExerciseIds, planState, session, scope, aiLoading, aiError, period, aiReport)
    }
}
