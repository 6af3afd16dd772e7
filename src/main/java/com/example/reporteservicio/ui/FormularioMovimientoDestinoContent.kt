/*
 * Shows one multiline field, at least two lines tall, that reads and writes the delivery
 * destination held in a caller-owned string state.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioMovimientoDestinoContent(private val destino: MutableState<String>) {
    @Composable
    operator fun invoke() {
        CampoMultilineaMov(
            destino.value,
            { destino.value = it },
            "Destino / entrega (ej. Entregar en bodega Quito)",
            minLineas = 2
        )
    }
}
