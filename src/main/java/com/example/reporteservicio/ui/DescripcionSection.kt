/*
 * Shows the editable problem description with a button that calls generarDescripcion. When text
 * already exists, the button only sets preguntaDescripcion to true, so generation waits for the
 * confirm step that CancelarPreguntaButton and GenerarDescripcionButton handle through that same
 * flag.
 */
package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.reporteservicio.data.UserPreferences

/**
 * cliente, modelo, tipoServicio, serie, prefs and context are not read here; they are only passed
 * on to generarDescripcion.
 */
@Composable
internal fun ColumnScope.DescripcionSection(
    descripcion: MutableState<String>,
    preguntaDescripcion: MutableState<Boolean>,
    prefs: UserPreferences,
    context: Context,
    cliente: MutableState<String>,
    modelo: MutableState<String>,
    tipoServicio: MutableState<String>,
    serie: MutableState<String>,
) {
    // minLines = 3 keeps the field at least three lines tall, even when it is empty.
    OutlinedTextField(
        value = descripcion.value,
        onValueChange = { descripcion.value = it },
        label = { Text("Descripción del problema") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    FilledTonalButton(
        onClick = {
            if (descripcion.value.isBlank()) {
                // Campo vacío: genera directamente sin preguntar.
                generarDescripcion(prefs, context, cliente, modelo, tipoServicio, serie, descripcion)
            } else {
                // Ya hay texto: pide confirmación antes de reemplazarlo.
                preguntaDescripcion.value = true
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Generar descripci\u00f3n con IA")
    }
}
