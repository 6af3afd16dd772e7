package com.example.reporteservicio.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Opens the date picker when the field is released after a press.
internal class CampoFechaCollector(
    private val mostrar: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a completed tap opens the picker. A press that ends in Cancel leaves it closed.
        if (value is PressInteraction.Release) {
            mostrar.value = true
        }
    }
}
