/*
 * Shows the report objective as a two-line input, reading through formularioInformeObjetivo and
 * writing each edit back into objetivoState.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioInformeObjetivoCampo(
    private val objetivoState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        CampoMultilinea(
            formularioInformeObjetivo(objetivoState),
            { setFormularioInformeObjetivo(objetivoState, it) },
            "Objetivo del informe",
            lineas = 2,
        )
    }
}
