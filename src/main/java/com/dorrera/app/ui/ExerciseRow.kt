/*
 * Renders one numbered exercise line: a circular badge holding the one-based position, a fixed
 * gap, then a column with the pair's first string as a semibold heading and its second as smaller
 * muted text. It is declared on ColumnScope, so it can only be called where a ColumnScope receiver
 * is in scope.
 */
package com.dorrera.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ExerciseRow(index: Int, exercise: Pair<String, String>) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // number badge: circular primary-colored background with the bold one-based position
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center
        ) {
            // index is zero-based, so index 0 shows "1" and index 4 shows "5".
            Text(
                text = "${index + 1}",
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Here weight(1f) comes from the enclosing Row's scope, so the text column fills whatever
        // width remains after the 28dp badge and 12dp spacer, and long text wraps instead of
        // overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(exercise.first, fontWeight = FontWeight.SemiBold)
            // The secondary line uses the theme's muted color and small body style so it ranks
            // below the first string.
            Text(exercise.second, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
