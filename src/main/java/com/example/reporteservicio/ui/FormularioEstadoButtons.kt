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

private class FormularioEstadoButtons(
    private val estadoState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both buttons take weight 1, so they split the row width evenly with 8 dp between them.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each button sets and compares the same literal; any other value in estadoState
            // leaves neither highlighted.
            FilledTonalButton(
                onClick = {
                    estadoState.value = "BORRADOR"
                },
                modifier = Modifier.weight(1f),
                colors = seleccionColoresMov(estadoState.value == "BORRADOR"),
                content = ComposableSingletonsMovimientosPerifericosScreenKt.`getLambda$27`()
            )
            FilledTonalButton(
                onClick = {
                    estadoState.value = "FINALIZADO"
                },
                modifier = Modifier.weight(1f),
                colors = seleccionColoresMov(estadoState.value == "FINALIZADO"),
                content = ComposableSingletonsMovimientosPerifericosScreenKt.`getLambda$28`()
            )
        }
        // Emitted after the Row, so this hint lands below the buttons in the caller's layout.
        Text(
            text = "Mientras esté en borrador, el PDF sale con la marca de agua \"BORRADOR\". Márcalo como finalizado cuando esté completo.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
