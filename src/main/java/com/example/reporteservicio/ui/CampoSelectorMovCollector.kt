/*
 * Collects Interaction events and sets the shared abierto state to true when a press is released.
 * CampoSelectorMovContent sets the flag back to false.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CampoSelectorMovCollector(
    private val abierto: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Press and Cancel events are ignored, so only a completed tap opens it.
        if (value is PressInteraction.Release) {
            abierto.value = true
        }
    }
}
