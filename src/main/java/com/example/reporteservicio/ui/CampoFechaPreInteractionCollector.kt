/*
 * Collects an interaction flow and sets the shared Boolean state to true on each finished press.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CampoFechaPreInteractionCollector(
    private val mostrarState: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only Release counts; a cancelled press leaves the state unchanged.
        if (value is PressInteraction.Release) {
            mostrarState.value = true
        }
    }
}
