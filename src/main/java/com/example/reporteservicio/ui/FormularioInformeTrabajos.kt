/*
 * Shows the works-performed field as a four-line input and a button that fills it with the
 * standard activity list. Pressing the button writes TRABAJOS_ESTANDAR_INF only when the field is
 * blank. Otherwise it sets preguntaTrabajosState to true and leaves the text untouched.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class FormularioInformeTrabajos(
    private val context: Context,
    private val trabajosState: MutableState<String>,
    private val preguntaTrabajosState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        CampoMultilinea(
            formularioInformeTrabajos(trabajosState),
            { setFormularioInformeTrabajos(trabajosState, it) },
            "Una actividad por línea (cada línea sale como viñeta)",
            lineas = 4,
        )
        FilledTonalButton(
            onClick = { generarTrabajosEstandar(context, trabajosState, preguntaTrabajosState) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Generar trabajos estándar") }
    }

    private fun generarTrabajosEstandar(
        context: Context,
        trabajosState: MutableState<String>,
        preguntaTrabajosState: MutableState<Boolean>,
    ) {
        if (formularioInformeTrabajos(trabajosState).isBlank()) {
            // Entries are joined with newlines, one entry per line, so a three-item list yields
            // three lines with no trailing newline.
            setFormularioInformeTrabajos(trabajosState, TRABAJOS_ESTANDAR_INF.joinToString("\n"))
            Toast.makeText(context, "Trabajos estándar generados: ajústalos", Toast.LENGTH_SHORT).show()
        } else {
            // Any non-blank field, even one holding a single character, takes this branch instead
            // of being replaced.
            setFormularioInformePreguntaTrabajos(preguntaTrabajosState, true)
        }
    }
}
