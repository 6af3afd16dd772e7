/*
 * Builds a Preventivo from the dialog's field states when "Guardar" is tapped and hands it to
 * onConfirm. Free-text fields are trimmed and the category is stored as its label. When editing,
 * id, kit and sinKit are copied from inicial; for a new entry they default to 0L and false.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.reporteservicio.data.Preventivo

/**
 * The field states are read inside onClick, so the Preventivo holds the values at the moment of
 * the tap, not at the time of composition.
 */
@Composable
internal fun EditPreventivoDialogConfirmButton(
    onConfirm: (Preventivo) -> Unit,
    inicial: Preventivo?,
    cliente: androidx.compose.runtime.MutableState<String>,
    modelo: androidx.compose.runtime.MutableState<String>,
    serie: androidx.compose.runtime.MutableState<String>,
    categoria: androidx.compose.runtime.MutableState<Grupo>,
    tipoVisita: androidx.compose.runtime.MutableState<String>,
    tipoServicio: androidx.compose.runtime.MutableState<String>,
    descripcion: androidx.compose.runtime.MutableState<String>,
    fecha: androidx.compose.runtime.MutableState<String>,
    hora: androidx.compose.runtime.MutableState<String>,
    diasAviso: androidx.compose.runtime.MutableState<String>,
    realizado: androidx.compose.runtime.MutableState<Boolean>
) {
    // Saving stays disabled while cliente is empty or whitespace only, so every saved entry has a
    // non-blank client; tipoVisita and tipoServicio are passed untrimmed. Example: diasAviso "7"
    // gives 7.
    TextButton(
        onClick = {
            onConfirm(
                Preventivo(
                    cliente.value.trim(),
                    modelo.value.trim(),
                    serie.value.trim(),
                    categoria.value.label,
                    tipoVisita.value,
                    tipoServicio.value,
                    descripcion.value.trim(),
                    fecha.value.trim(),
                    hora.value.trim(),
                    // Invalid or negative values fall back to 0
                    diasAviso.value.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                    realizado.value,
                    id = inicial?.id ?: 0L,
                    kit = inicial?.kit ?: false,
                    sinKit = inicial?.sinKit ?: false
                )
            )
        },
        enabled = cliente.value.isNotBlank()
    ) { Text("Guardar") }
}
