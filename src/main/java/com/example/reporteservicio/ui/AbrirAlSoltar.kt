package com.example.reporteservicio.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Abre el menú de opciones cuando se suelta una pulsación sobre el campo. */
internal class AbrirAlSoltar(private val abierto: MutableState<Boolean>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only Release opens it; a cancelled press does not, and nothing here closes it.
        if (value is PressInteraction.Release) abierto.value = true
    }
}
