/*
 * Draws one selector bound to the caller's tipoEquipo state and passes it the fixed
 * MovimientoPerifericos.OPCIONES_TIPO_EQUIPO list. A new value is written back into that state.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.reporteservicio.data.MovimientoPerifericos

class FormularioMovimientoTipoEquipo(
    private val tipoEquipo: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        CampoSelectorMov(tipoEquipo.value, { tipoEquipo.value = it }, "Tipo de equipo", MovimientoPerifericos.OPCIONES_TIPO_EQUIPO)
    }
}
