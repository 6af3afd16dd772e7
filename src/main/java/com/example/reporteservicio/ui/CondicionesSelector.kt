/*
 * Binds the installation-conditions selector to a shared text state, which is drawn by invoking
 * the object.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.reporteservicio.data.MovimientoPerifericos

internal class CondicionesSelector(
    private val condicionesState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The callback writes each choice back into the same state that supplies the current
        // value.
        CampoSelectorMov(condicionesState.value, { selected: String -> condicionesState.value = selected }, "Condiciones instalación", MovimientoPerifericos.OPCIONES_CONDICIONES)
    }
}
