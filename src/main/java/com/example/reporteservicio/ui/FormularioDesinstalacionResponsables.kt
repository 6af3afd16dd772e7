/*
 * Shows three responsible-person blocks in fixed order, each reading its own Responsable state and
 * replacing it whole on edit.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.reporteservicio.data.Responsable

// Responsables de DESINSTALACION: usuario, técnico que entrega y logística que recibe.
internal class FormularioDesinstalacionResponsables(
    private val respCliente: MutableState<Responsable>,
    private val respTecnico: MutableState<Responsable>,
    private val respLogistica: MutableState<Responsable>
) {
    @Composable
    operator fun invoke() {
        // Each lambda writes only its own state, so editing one block leaves the other two
        // unchanged.
        BloqueResponsable("Usuario", respCliente.value, { respCliente.value = it })
        BloqueResponsable("Servicio técnico Acme (entrega)", respTecnico.value, { respTecnico.value = it })
        BloqueResponsable("Logística Acme (recibe)", respLogistica.value, { respLogistica.value = it })
    }
}
