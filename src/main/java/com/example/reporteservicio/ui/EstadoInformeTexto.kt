/*
 * Renders a small bold status label for a report: BORRADOR when esBorrador is true and FINALIZADO
 * otherwise.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class EstadoInformeTexto(
    private val esBorrador: Boolean,
) {

    @Composable
    operator fun invoke() {
        val texto = if (esBorrador) "BORRADOR" else "FINALIZADO"
        // These on-container colors contrast with tertiaryContainer or primaryContainer
        // backgrounds. The label sets no background of its own, so the caller must supply one.
        val textoColor = if (esBorrador) {
            MaterialTheme.colorScheme.onTertiaryContainer
        } else {
            MaterialTheme.colorScheme.onPrimaryContainer
        }
        Text(
            text = texto,
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = textoColor,
        )
    }
}
