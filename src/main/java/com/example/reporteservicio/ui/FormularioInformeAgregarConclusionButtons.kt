/*
 * A prompt row lets the user append a suggested conclusion to the report's conclusion text or
 * dismiss the prompt. The caller passes in two MutableState objects and keeps them. Writing them
 * here recomposes whatever reads them: the conclusion field and the visibility of this prompt.
 * Only the append path shows a Toast, which is why a Context is passed in.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/**
 * Row of two buttons for the suggested-conclusion prompt: the first only closes the prompt, the
 * second appends the suggestion to the conclusion.
 */
internal class FormularioInformeAgregarConclusionButtons(
    private val sugerida: String,
    private val context: Context,
    private val preguntaConclusiones: MutableState<Boolean>,
    private val conclusiones: MutableState<String>
) {

    /**
     * The row is drawn on each call and keeps no state of its own; every change goes through the
     * shared states.
     */
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = { preguntaConclusiones.value = false },
                content = { Text("Cancelar") }
            )
            TextButton(
                onClick = { addSugerida() },
                content = { Text("Agregar al final") }
            )
        }

    }

    /**
     * The button calls this on the UI thread. Each press appends the suggestion again, so pressing
     * twice adds it twice.
     */
    private fun addSugerida() {
        // Trailing whitespace is trimmed so one newline joins old and new text: "X \n" plus "Y"
        // gives "X\nY". An empty conclusion yields a leading newline.
        val actual = conclusiones.value.trimEnd()
        conclusiones.value = "$actual\n$sugerida"

        // The prompt closes only after the text is updated.
        preguntaConclusiones.value = false

        // The confirmation appears only on the append path and never on cancel.
        Toast.makeText(
            context,
            "Conclusión agregada al final",
            Toast.LENGTH_SHORT
        ).show()
    }

}
