/*
 * Shows an outlined, full-width "Observaciones" text field of at least two lines, bound to a
 * caller-owned state that each keystroke overwrites.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ObservacionesField(
    observaciones: MutableState<String>
) {
    OutlinedTextField(
        value = observaciones.value,
        onValueChange = { observaciones.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Observaciones") },
        minLines = 2
    )
}
