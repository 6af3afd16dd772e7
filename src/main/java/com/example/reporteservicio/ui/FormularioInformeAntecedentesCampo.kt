/*
 * Shows the background field as a two-line input, reading its text through
 * formularioInformeAntecedentes and writing each edit back into the shared antecedentesState.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioInformeAntecedentesCampo(
    private val antecedentesState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        CampoMultilinea(
            formularioInformeAntecedentes(antecedentesState),
            { setFormularioInformeAntecedentes(antecedentesState, it) },
            "Una idea por línea (cada línea sale como viñeta)",
            lineas = 2,
        )
    }
}
