/*
 * Draws a small bold status label for a draft flag that is fixed at construction; invoking the
 * instance inside a composition emits the label.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MovimientoCardEstado(private val esBorrador: Boolean) {
    @Composable
    operator fun invoke() {
        // With esBorrador true it shows BORRADOR in onTertiaryContainer, and with false it shows
        // FINALIZADO in onPrimaryContainer.
        Text(if (esBorrador) "BORRADOR" else "FINALIZADO", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = if (esBorrador) MaterialTheme.colorScheme.onTertiaryContainer else MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}
