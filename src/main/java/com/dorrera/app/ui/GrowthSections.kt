/*
 * Builds the fixed, placeholder content for the growth screen's sections as top-level composable
 * lambdas, so callers pass them around as values rather than calling functions. Each section
 * lambda hands a title, an icon and a content lambda to GrowthDisclosure. Most content lambdas
 * wrap a single GrowthHint message. The muscle content puts muscleSetsCard inside GrowthCard and
 * adds an insight row below it. None of this text depends on training data; every count and status
 * is a hard-coded string.
 */
package com.dorrera.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val strengthHint: @Composable () -> Unit = {
    GrowthHint("同一动作记录两次 1–12 次的负重组后，即可查看估算 1RM、工作重量与趋势。")
}

/**
 * The LazyItemScope receiver lets this be used as a lazy list item's content, though the body
 * never touches the receiver.
 */
internal val strengthSection: @Composable LazyItemScope.() -> Unit = {
    GrowthDisclosure("力量", Icons.Default.FitnessCenter, strengthHint)
}

/**
 * The ColumnScope receiver lets this lambda be passed where column content is expected. EmptyChart
 * is shown every time, since no data reaches this lambda.
 */
internal val volumeChartCard: @Composable ColumnScope.() -> Unit = {
    Text("近 12 周 Volume", fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    EmptyChart()
}

internal val muscleSetsCard: @Composable ColumnScope.() -> Unit = {
    Text("各部位有效训练组", fontWeight = FontWeight.Bold)
    Text("主肌群 1 组 · 辅助肌群 0.5 组", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))
    listOf("胸部", "背部", "肩部", "臀部", "股四头肌", "腘绳肌").forEach { muscle ->
        Row(Modifier.padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // weight(1f) is only available inside RowScope; it gives the name all leftover width,
            // which pushes the count text to the row's end.
            Text(muscle, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("0 组", fontWeight = FontWeight.SemiBold)
        }
    }
    Text("推拉比例：等待训练数据", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    Text("完成并记录工作组后，会显示肌群平衡和短板。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * This takes no receiver, unlike the section lambdas, so it can be passed to GrowthDisclosure as
 * the plain content argument.
 */
internal val muscleContent: @Composable () -> Unit = {
    GrowthCard(muscleSetsCard)
    Spacer(Modifier.height(10.dp))
    GrowthInsightRow("训练负荷与恢复风险", "再记录 3 组 RIR 后，可判断训练负荷。", "数据不足")
}

internal val muscleSection: @Composable LazyItemScope.() -> Unit = {
    GrowthDisclosure("肌群", Icons.Default.QueryStats, muscleContent)
}

internal val bodyCompositionHint: @Composable () -> Unit = {
    GrowthHint("记录体重体脂后，会显示当前数据和最近变化趋势。")
}

internal val bodyCompositionSection: @Composable LazyItemScope.() -> Unit = {
    GrowthDisclosure("体重体脂", Icons.Default.MonitorWeight, bodyCompositionHint)
}

internal val noWeaknessHint: @Composable () -> Unit = {
    GrowthHint("当前没有明显短板；继续保持训练节奏，并关注下次主动作的小幅进阶。")
}

internal val prescriptionHint: @Composable () -> Unit = {
    GrowthHint("完成更多训练和 RIR 记录后，会生成带明确剂量和验收标准的教练处方。")
}

internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "关闭")
}

internal val upgradeButtonContent: @Composable RowScope.() -> Unit = {
    Text("开通会员", fontWeight = FontWeight.Bold)
    Spacer(Modifier.width(8.dp))
    Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
}
