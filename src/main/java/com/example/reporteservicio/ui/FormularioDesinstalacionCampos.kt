package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Campos de fecha y estado del formulario de DESINSTALACION.
internal class FormularioDesinstalacionCampos(
    private val fechaUltimoMant: MutableState<String>,
    private val estadoFisico: MutableState<String>,
    private val estadoPintura: MutableState<String>,
    private val estadoGeneral: MutableState<String>
) {
    /** Fecha del último mantenimiento y estado del equipo a desinstalar. */
    @Composable
    operator fun invoke() {
        // Campo "Fecha último mantenimiento"
        CampoFecha(
            fechaUltimoMant.value,
            { fechaUltimoMant.value = it },
            "Fecha último mantenimiento"
        )
        // Campo "Estado físico"
        CampoConOpciones(
            estadoFisico.value,
            { estadoFisico.value = it },
            "Estado físico",
            OPCIONES_ESTADO
        )
        // Campo "Estado pintura interna y externa"
        CampoConOpciones(
            estadoPintura.value,
            { estadoPintura.value = it },
            "Estado pintura interna y externa",
            OPCIONES_ESTADO
        )
        // Campo "Estado general"
        CampoConOpciones(
            estadoGeneral.value,
            { estadoGeneral.value = it },
            "Estado general",
            OPCIONES_ESTADO
        )
    }
}
