/*
 * Shows the observations as a two-line input, reading through formularioInformeObservaciones and
 * writing each edit back into observacionesState.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioInformeObservacionesCampo(
    private val observacionesState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        CampoMultilinea(
            formularioInformeObservaciones(observacionesState),
            { setFormularioInformeObservaciones(observacionesState, it) },
            "Una observación por línea",
            lineas = 2,
        )
    }
}
