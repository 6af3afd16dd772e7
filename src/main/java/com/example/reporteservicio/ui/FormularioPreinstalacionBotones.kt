/*
 * Shows two equal-width buttons that write one of two fixed status strings into a caller-owned
 * MutableState, and highlights whichever one matches the current value, followed by a short hint
 * text.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Selector de estado del informe: borrador o finalizado.
@Composable
internal fun BotonesEstadoPreinstalacion(
    estado: MutableState<String>
) {
    // Both buttons use weight(1f), so they split the row width evenly, with 8 dp between them.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Clicking writes the literal into the shared state, and the recomposition that follows
        // recolors both buttons. Any value other than the two literals leaves neither button
        // highlighted.
        FilledTonalButton(
            onClick = { estado.value = "BORRADOR" },
            modifier = Modifier.weight(1f),
            colors = seleccionColores(estado.value == "BORRADOR")
        ) { Text("Borrador") }
        FilledTonalButton(
            onClick = { estado.value = "FINALIZADO" },
            modifier = Modifier.weight(1f),
            colors = seleccionColores(estado.value == "FINALIZADO")
        ) { Text("Finalizado") }
    }
    // This Text is a sibling of the Row rather than a child, so where it lands depends on the
    // caller's layout container.
    Text(
        "Mientras esté en borrador, el PDF sale con la marca de agua \"BORRADOR\". Márcalo como finalizado cuando esté completo.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
    )
}
