/*
 * Renders a checklist-execution card with a header count, a progress bar and one toggleable row
 * per step. The header and bar both use the caller-supplied completados over the step total. Each
 * row reads and writes marcados at its step's position, so marcados must have at least as many
 * entries as plantilla.pasos.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.ChecklistPlantilla

/** Tarjeta con los pasos del checklist, cada uno como casilla tachable. */
@Composable
internal fun ColumnScope.EjecutarChecklistContent(
    plantilla: ChecklistPlantilla,
    completados: Int,
    marcados: SnapshotStateList<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Checklist,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            // Shows the passed count over the step total, for example "Actividades (2/5)".
            Text(
                "Actividades ($completados/${plantilla.pasos.size})",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        Spacer(Modifier.height(4.dp))
        // The bar's progress is completados divided by the step count, so 3 of 4 gives 0.75; an
        // empty template yields 0 rather than dividing by zero.
        LinearProgressIndicator(
            progress = {
                if (plantilla.pasos.isEmpty()) 0f
                else completados.toFloat() / plantilla.pasos.size
            },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(4.dp))
        // The index i links each step to marcados[i]. The whole row is clickable and flips that
        // entry, so tapping the text toggles the step just as the box does.
        plantilla.pasos.forEachIndexed { i, paso ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { marcados[i] = !marcados[i] }
            ) {
                // The checkbox stores the value it reports instead of flipping the entry.
                Checkbox(checked = marcados[i], onCheckedChange = { marcados[i] = it })
                // Checked steps are drawn in the dimmer onSurfaceVariant color and struck through.
                Text(
                    paso,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (marcados[i]) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                    textDecoration = if (marcados[i]) TextDecoration.LineThrough else null
                )
            }
        }
    }
}
