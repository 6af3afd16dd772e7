package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Compone Responsable y Fecha de la cabecera del informe. */
@Composable
internal fun FormularioPreinstalacionResponsableFecha(
    responsable: MutableState<String>,
    fecha: MutableState<String>
) {
    // Each field writes edits straight back into the caller's state, holding nothing locally.
    CampoTextoPre(responsable.value, { responsable.value = it }, "Responsable")
    CampoFechaPre(fecha.value, { fecha.value = it }, "Fecha del informe")
}
