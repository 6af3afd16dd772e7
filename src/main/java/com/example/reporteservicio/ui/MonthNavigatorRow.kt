/*
 * Shows a row with a back arrow, the name of the current month and a forward arrow. Tapping an
 * arrow writes the caller's month and year states in place. The month is zero-based and kept in
 * the range 0 to 11. The year changes only when a step crosses the end of the year.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun MonthNavigatorRow(mes: MutableState<Int>, anio: MutableState<Int>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Going back from month 0 wraps to month 11 of the year before. For example, month 0 of
        // year N becomes month 11 of year N-1.
        IconButton(onClick = {
            if (mes.value == 0) { mes.value = 11; anio.value -= 1 } else mes.value -= 1
        }) { Text("◀", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer) }
        // weight(1f) gives the label all the width between the two arrows, so the centered name
        // stays in the middle.
        Text(
            nombreDelMes(mes.value, anio.value),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        // Going forward from month 11 wraps to month 0 of the next year.
        IconButton(onClick = {
            if (mes.value == 11) { mes.value = 0; anio.value += 1 } else mes.value += 1
        }) { Text("▶", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer) }
    }
}
