package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Body of the reason field, built around the single motivo state.
 */
@Composable
internal fun FormularioMovimientoMotivo(
    motivo: MutableState<String>,
) {
    // Every edit writes straight into the same state.
    CampoMultilineaMov(
        motivo.value,
        { motivo.value = it },
        "Motivo del movimiento",
        3,
    )
}
