/*
 * Collects an interaction flow and sets the shared open state to true on each finished press.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CampoSelectorPreInteractionCollector(
    private val abiertoState: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only Release counts, and this collector never sets the state back to false.
        if (value is PressInteraction.Release) {
            abiertoState.value = true
        }
    }
}
