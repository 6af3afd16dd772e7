/*
 * Binds planteamiento to a multiline field labelled as the problem statement.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Compone el campo de Planteamiento de problema. */
@Composable
internal fun FormularioPreinstalacionPlanteamiento(planteamiento: MutableState<String>) {
    // The lambda writes each edit back into the shared state.
    CampoMultilineaPre(planteamiento.value, { planteamiento.value = it }, "Planteamiento de problema", 2)
}
