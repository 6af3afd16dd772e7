/*
 * Shows the general-data fields of a movement form, bound to three caller-owned string states:
 * engineer, role and movement date. Each field shows the current state value and writes every edit
 * straight back into that state, so the caller keeps the data and recomposition refreshes the
 * fields.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioMovimientoDatosContent(
    private val ingeniero: MutableState<String>,
    private val cargo: MutableState<String>,
    private val fechaMovimiento: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // ---------- Datos generales ----------
        CampoTextoMov(
            ingeniero.value,
            { ingeniero.value = it },
            "Ingeniero"
        )
        CampoTextoMov(
            cargo.value,
            { cargo.value = it },
            "Cargo (sale bajo el nombre)"
        )
        CampoFechaMov(
            fechaMovimiento.value,
            { fechaMovimiento.value = it },
            "Fecha de movimiento"
        )
    }
}
