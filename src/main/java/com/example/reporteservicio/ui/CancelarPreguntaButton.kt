/*
 * Dismisses the replace-description prompt by setting the shared flag to false, leaving the
 * current description text unchanged.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CancelarPreguntaButton(preguntaDescripcion: MutableState<Boolean>) {
    TextButton(
        onClick = { preguntaDescripcion.value = false }
    ) {
        Text("Cancelar")
    }
}
