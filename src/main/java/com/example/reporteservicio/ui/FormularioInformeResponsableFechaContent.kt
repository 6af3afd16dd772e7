/*
 * Shows two form fields, responsable as plain text and fecha through the date field. Each field
 * displays its MutableState value and writes every edit straight back to it, so the caller owns
 * both values.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioInformeResponsableFechaContent(
    private val responsable: MutableState<String>,
    private val fecha: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        CampoTextoInf(
            valor = responsable.value,
            onValor = { responsable.value = it },
            etiqueta = "Responsable"
        )
        CampoFechaInf(
            valor = fecha.value,
            onValor = { fecha.value = it },
            etiqueta = "Fecha del informe"
        )
    }
}
