/*
 * Lets the user set a form's status to draft or finished with two equal-width buttons, followed by
 * a hint about the draft watermark. Each button writes its own value into the shared status state
 * and reads that state back to pick its colors.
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

internal class FormularioEstadoButtons(
    private val estadoState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilledTonalButton(
                onClick = {
                    estadoState.value = "BORRADOR"
                },
                modifier = Modifier.weight(1f),
                colors = seleccionColores(estadoState.value == "BORRADOR"),
                content = { Text("Borrador") }
            )
            FilledTonalButton(
                onClick = {
                    estadoState.value = "FINALIZADO"
                },
                modifier = Modifier.weight(1f),
                colors = seleccionColores(estadoState.value == "FINALIZADO"),
                content = { Text("Finalizado") }
            )
        }
        // Emitted after the Row rather than inside it, so the caller's layout decides where the
        // hint goes.
        Text(
            text = "Mientras esté en borrador, el PDF sale con la marca de agua \"BORRADOR\". Márcalo como finalizado cuando esté completo.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
