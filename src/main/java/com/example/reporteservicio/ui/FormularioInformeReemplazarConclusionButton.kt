/*
 * Button in the conclusion prompt that overwrites the conclusiones state with the suggested text
 * and then sets preguntaConclusiones to false. That flag is what the caller checks to keep the
 * prompt open, so the prompt closes, and a short toast confirms the change.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * sugerida is built by the caller from marca, modelo and serie while the prompt is open.
 */
internal class FormularioInformeReemplazarConclusionButton(
    private val sugerida: String,
    private val context: Context,
    private val conclusiones: MutableState<String>,
    private val preguntaConclusiones: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // Replaces the whole conclusion with the suggestion instead of appending to it, then
        // closes the prompt.
        TextButton(
            onClick = {
                conclusiones.value = sugerida
                preguntaConclusiones.value = false

                Toast.makeText(
                    context,
                    "Conclusión reemplazada",
                    Toast.LENGTH_SHORT
                ).show()
            },
            content = { Text("Reemplazar") }
        )

    }
}
