/*
 * Lists eight reporting periods, the current and previous week, month, quarter and year, each with
 * five Chinese display labels for its report sections.
 */
package com.dorrera.app.ui

enum class GrowthPeriodUi(
    val title: String,
    val reportTitle: String,
    val comparisonTitle: String,
    val assessmentTitle: String,
    val goalTitle: String,
) {
    CURRENT_WEEK("本周", "本周报告", "本周表现 · 对比上周", "本周结论", "截至今日"),
    PREVIOUS_WEEK("上周", "上周报告", "上周表现 · 对比上上周", "上周结论", "上周完成"),
    CURRENT_MONTH("本月", "本月报告", "本月表现 · 对比上月", "本月结论", "截至今日"),
    PREVIOUS_MONTH("上月", "上月报告", "上月表现 · 对比上上月", "上月结论", "上月完成"),
    CURRENT_QUARTER("本季度", "本季度报告", "本季度表现 · 对比上季度", "本季度结论", "截至今日"),
    PREVIOUS_QUARTER("上季度", "上季度报告", "上季度表现 · 对比上上季度", "上季度结论", "上季度完成"),
    /**
     * Unlike the other current-period entries, whose goal label means up to today, the year's goal
     * label reads as year progress.
     */
    CURRENT_YEAR("本年", "年度报告", "本年表现 · 对比去年", "年度结论", "年度进度"),
    PREVIOUS_YEAR("去年", "去年年度报告", "去年表现 · 对比前年", "去年年度结论", "去年完成"),
    ;
}
