/*
 * Renders the uninstallation checklist as one card with a row per step in
 * Desinstalacion.PASOS_CHECKLIST, reading answers from a shared map state and writing edits back
 * into it.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.Desinstalacion

// Checklist de DESINSTALACION, una fila por paso separada por divisores.
internal class FormularioDesinstalacionChecklist(
    private val checklist: MutableState<Map<String, String>>
) {
    @Composable
    operator fun invoke() {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Dividers go only between rows, never before the first step.
                Desinstalacion.PASOS_CHECKLIST.forEachIndexed { i, paso ->
                    if (i > 0) HorizontalDivider()
                    // A step with no map entry shows as an empty string.
                    FilaChecklist(paso, checklist.value[paso] ?: "", { checklistCambio(paso, it) })
                }
            }
        }
    }

    private fun checklistCambio(paso: String, nuevo: String) {
        // Builds a new map instead of mutating, so the state value changes; any earlier answer for
        // the step is replaced.
        checklist.value = checklist.value + (paso to nuevo)
    }
}
