package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Compone el campo de Objetivo del informe. */
@Composable
internal fun FormularioPreinstalacionObjetivo(objetivo: MutableState<String>) {
    // Edits go straight into objetivo. The 2 is forwarded unchanged to CampoMultilineaPre.
    CampoMultilineaPre(objetivo.value, { objetivo.value = it }, "Objetivo del informe", 2)
}
