/*
 * Shows the problem statement as a two-line input, reading through formularioInformePlanteamiento
 * and writing each edit back into planteamientoState.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioInformePlanteamientoCampo(
    private val planteamientoState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        CampoMultilinea(
            formularioInformePlanteamiento(planteamientoState),
            { setFormularioInformePlanteamiento(planteamientoState, it) },
            "Planteamiento del problema",
            lineas = 2,
        )
    }
}
