package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Both fields write straight back into the caller's state holders, so the caller owns the values
 * and sees every edit.
 */
internal class FormularioInformeResponsableFechaContent(
    private val responsableDelegate: MutableState<String>,
    private val fechaDelegate: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        CampoTextoInf(
            valor = responsableDelegate.value,
            onValor = { responsableDelegate.value = it },
            etiqueta = "Responsable"
        )
        CampoFechaInf(
            valor = fechaDelegate.value,
            onValor = { fechaDelegate.value = it },
            etiqueta = "Fecha del informe"
        )
    }
}
