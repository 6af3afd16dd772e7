/*
 * Confirms replacing an existing description. It first clears preguntaDescripcion to close the
 * prompt, then calls generarDescripcion with the same state holders that DescripcionSection passes
 * when the field is blank.
 */
package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.reporteservicio.data.UserPreferences

@Composable
internal fun GenerarDescripcionButton(
    preguntaDescripcion: MutableState<Boolean>,
    prefs: UserPreferences,
    context: Context,
    cliente: MutableState<String>,
    modelo: MutableState<String>,
    tipoServicio: MutableState<String>,
    serie: MutableState<String>,
    descripcion: MutableState<String>,
) {
    TextButton(
        onClick = {
            preguntaDescripcion.value = false
            generarDescripcion(prefs, context, cliente, modelo, tipoServicio, serie, descripcion)
        }
    ) {
        Text("Reemplazar")
    }
}
