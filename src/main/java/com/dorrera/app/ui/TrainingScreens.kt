/*
 * Compose screens for the training flow: the next plan day, logging sets of one exercise, a
 * session summary with an optional AI review, and the saved workout records with their detail.
 * WorkoutScreen, RecordsScreen and RecordDetailScreen read repositories themselves inside
 * remember, so each loads once per entry into composition. TrainingExerciseScreen and
 * TrainingSummaryScreen instead get their records and session state from the caller and report
 * back only through callbacks. The exercise, summary and detail screens all format a set through
 * setLine, and figures in kilograms go through kg.
 */
package com.dorrera.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Shared page frame: a bold headline over the content in one vertically scrolling column. Because
 * the column scrolls, the content must not hold a lazy list, and RecordsScreen builds its own
 * LazyColumn instead of using this frame.
 */
@Composable
private fun Screen(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * For example, set 1 of 10 reps at 20.0 kg, RIR 1, 30 seconds reads "第 1 组：10 次 × 20.0 kg · RIR 1
 * · 30 秒". The weight here is printed by Double's own toString, not by kg.
 */
fun setLine(set: TrainingSetRecord) =
    "第 ${set.setIndex} 组：${set.reps} 次 × ${set.weightKg} kg · RIR ${set.rir} · ${set.durationSeconds} 秒"

/**
 * One decimal place in the default locale's format, so 200 becomes "200.0"; the summary's total
 * volume and the record figures go through it.
 */
private fun kg(value: Double) = "%.1f".format(value)

@Composable
fun WorkoutScreen(onStart: (PlanDay) -> Unit) {
    val context = LocalContext.current
    // Computed only on first composition, so a plan changed elsewhere shows here only after the
    // screen leaves and re-enters composition. A null day means nothing is left to train and
    // replaces the list with a hint.
    val day = remember { nextTrainingDay(context, PlanRepository.load(context)) }
    Screen(if (day == null) "今日训练" else "今日训练 · 第 ${day.dayIndex} 天") {
        if (day == null) {
            Text("还没有待训练的计划日，请先在首页生成计划。")
        } else {
            Column {
                day.exercises.forEachIndexed { index, exercise ->
                    ExerciseRow(index, exercise.name to exerciseDetail(exercise.sets, exercise.reps, exercise.restSeconds))
                }
            }
            Button(onClick = { onStart(day) }) { Text("开始训练") }
        }
    }
}

/**
 * Logs sets of one exercise; each set's duration runs from the screen's start or the previous set.
 */
@Composable
fun TrainingExerciseScreen(
    exercise: TrainingPlanExercise?,
    records: List<TrainingSetRecord>,
    onLog: (TrainingSetRecord) -> Unit,
    onDone: (skipped: Boolean) -> Unit,
) {
    var reps by remember { mutableStateOf("") }
    var weight by remember { mutableStateOf("") }
    var rir by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // The timer starts when the screen is first composed and is reset to the log time after each
    // set, so rest between sets counts towards the next set's duration.
    var since by remember { mutableStateOf(System.currentTimeMillis()) }
    Screen(exercise?.name ?: "动作不存在") {
        if (exercise == null) return@Screen
        Text(exerciseDetail(exercise.sets, exercise.reps, exercise.restSeconds))
        records.forEach { Text(setLine(it)) }
        LabeledField("次数", reps) { reps = it }
        LabeledField("重量（kg）", weight) { weight = it }
        LabeledField("RIR（保留次数）", rir) { rir = it }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error)
        // A set is logged only when all three trimmed fields parse; otherwise the error text is
        // shown and nothing is sent. The fields are not cleared after logging, so the next set
        // starts from the same values.
        Button(onClick = {
            val repsValue = reps.trim().toIntOrNull()
            val weightValue = weight.trim().toDoubleOrNull()
            val rirValue = rir.trim().toIntOrNull()
            if (repsValue == null || weightValue == null || rirValue == null) {
                message = "请填写有效的次数、重量和 RIR"
            } else {
                val now = System.currentTimeMillis()
                // The index is records.size + 1, so it advances only if the caller adds the logged
                // record to records. The duration truncates to whole seconds: 95,400 ms since the
                // last set gives 95.
                onLog(TrainingSetRecord(records.size + 1, repsValue, weightValue, rirValue, ((now - since) / 1000).toInt()))
                since = now
                message = ""
            }
        }) { Text("记录一组") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onDone(false) }) { Text("完成动作") }
            OutlinedButton(onClick = { onDone(true) }) { Text("跳过") }
        }
    }
}

/**
 * Summarises one session against the exercises of day. A null day gives no exercise rows and 0 as
 * the exercise count, while sets still come from every entry of session.setRecords.
 */
@Composable
fun TrainingSummaryScreen(title: String, day: PlanDay?, session: TrainingSessionState, onFinish: () -> Unit, onHome: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exercises = day?.let(::trainingExercises).orEmpty()
    val sets = session.setRecords.values.flatten()
    var review by remember { mutableStateOf<CoachInsightDocument?>(null) }
    var reviewMessage by remember { mutableStateOf("") }
    Screen("训练总结 · $title") {
        // Volume is the sum of weight × reps over all sets; one set of 10 reps at 20 kg gives "总容量
        // 200.0 kg".
        Text("完成 ${exercises.count { it.id in session.completedExerciseIds }}/${exercises.size} 个动作 · ${sets.size} 组 · 总容量 ${kg(sets.sumOf { it.weightKg * it.reps })} kg")
        // Completed is checked before skipped, so an id found in both sets shows as 已完成.
        exercises.forEach { exercise ->
            val state = when (exercise.id) {
                in session.completedExerciseIds -> "已完成"
                in session.skippedExerciseIds -> "已跳过"
                else -> "未完成"
            }
            Text("${exercise.name} · $state", fontWeight = FontWeight.SemiBold)
            session.setRecords[exercise.id].orEmpty().forEach { Text(setLine(it), style = MaterialTheme.typography.bodySmall) }
        }
        // Finishing is offered until the session is marked completed; the summary stays visible
        // afterwards.
        if (session.workoutCompleted) Text("训练已完成") else Button(onClick = onFinish) { Text("完成训练") }
        // Membership is read again on every recomposition; non-members get the upgrade button in
        // place of the review button.
        if (PlanRepository.isMembershipActive(context)) {
            OutlinedButton(onClick = {
                reviewMessage = "AI 复盘生成中…"
                scope.launch {
                    // The request runs in the screen's scope, so it is cancelled when the summary
                    // leaves composition. On success the review replaces any earlier one and the
                    // message is cleared; on failure the exception's message or a fallback is
                    // shown and the old review stays.
                    reviewMessage = try {
                        review = CoachApiClient.workoutReview(context, session, exercises, title, day?.bodyPart.orEmpty(), PlanRepository.load(context))
                        ""
                    } catch (error: Exception) {
                        error.message ?: "AI 教练暂时无法生成内容"
                    }
                }
            }) { Text("AI 复盘") }
        } else {
            MembershipUpgradeButton()
        }
        if (reviewMessage.isNotEmpty()) Text(reviewMessage)
        review?.let { InsightDocumentView(it) }
        TextButton(onClick = onHome) { Text("返回首页") }
    }
}

@Composable
fun RecordsScreen(onOpen: (String) -> Unit) {
    val context = LocalContext.current
    // Loaded and sorted with CompletedAtDescending once per entry into composition; an empty list
    // shows the heading and "暂无训练记录".
    val records = remember { WorkoutRecordRepository.load(context).sortedWith(CompletedAtDescending()) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("训练记录", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        if (records.isEmpty()) item { Text("暂无训练记录") }
        items(records) { record ->
            Card(Modifier.fillMaxWidth().clickable { onOpen(record.id) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(record.title, fontWeight = FontWeight.Bold)
                    Text("${record.muscleTitle(context)} · ${record.statusText()} · ${planDateKey(record.completedAtMillis)}")
                    // Average RIR may be null and is then shown as "—"; duration, volume and
                    // energy come from the record's own methods.
                    Text(
                        "${record.durationMinutes()} 分钟 · 容量 ${kg(record.totalVolumeKg())} kg · 平均 RIR ${record.averageRir()?.let(::kg) ?: "—"} · ${record.energyKcal(context)} 千卡",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
fun RecordDetailScreen(id: String) {
    val context = LocalContext.current
    // Looked up once by id; an unknown id gives the "记录不存在" title and an empty page.
    val record = remember { WorkoutRecordRepository.record(context, id) }
    Screen(record?.title ?: "记录不存在") {
        if (record == null) return@Screen
        Text("${record.muscleTitle(context)} · ${record.statusText()} · ${planDateKey(record.completedAtMillis)}")
        record.exercises.forEach { exercise ->
            Text(exercise.name, fontWeight = FontWeight.SemiBold)
            exercise.setRecords.forEach { Text(setLine(it), style = MaterialTheme.typography.bodySmall) }
            // The best single-set volume is asked of the record separately for each exercise, by
            // its exerciseId.
            Text("最佳单组容量 ${kg(record.bestSetVolumeKg(exercise.exerciseId, context))} kg", style = MaterialTheme.typography.bodySmall)
        }
    }
}
