/*
 * Two toggle buttons let the user pick the report status, writing a fixed string into the state
 * the caller passes in. The highlight follows the state's current value, so a change made anywhere
 * else shows up here on the next recomposition. A note below explains that draft PDFs carry a
 * watermark.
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

/**
 * The class holds only the status state and nothing else; the caller owns that state and reads it.
 */
internal class FormularioInformeEstadoButtons(
    private val estado: MutableState<String>,
) {
    /**
     * Both buttons and the note are emitted into the caller's layout, so the note follows the row
     * in the parent's order.
     */
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The state is kept as the exact strings "BORRADOR" and "FINALIZADO". Any other value
            // leaves neither button highlighted.
            FilledTonalButton(
                onClick = { estado.value = "BORRADOR" },
                modifier = Modifier.weight(1f),
                colors = seleccionColores(estado.value == "BORRADOR"),
            ) { Text("Borrador (con marca de agua)") }
            // FormularioInformeGuardarButtonContent checks for this same "FINALIZADO" literal, so
            // both must change together.
            FilledTonalButton(
                onClick = { estado.value = "FINALIZADO" },
                modifier = Modifier.weight(1f),
                colors = seleccionColores(estado.value == "FINALIZADO"),
            ) { Text("Finalizado") }
        }
        // The note is shown whatever the selected status, even after the report is marked as
        // finalized.
        Text(
            "Mientras esté en borrador, el PDF sale con la marca de agua " +
                "\"BORRADOR\". Márcalo como finalizado cuando esté completo.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
