/*
 * A prompt row lets the user append suggested work text to the report's work field or dismiss the
 * prompt. Both states belong to the caller. Writing trabajos updates the work field, and setting
 * preguntaTrabajos to false hides this row wherever the caller checks it. The Context serves only
 * for the confirmation Toast shown after an append.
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
 * Row of two buttons for the suggested-work prompt: the first only closes the prompt, the second
 * appends the suggestion to the work text.
 */
internal class FormularioInformeAgregarTrabajosButtons(
    private val sugeridos: String,
    private val context: Context,
    private val preguntaTrabajos: MutableState<Boolean>,
    private val trabajos: MutableState<String>
) {

    /**
     * The row is drawn on each call and keeps no state of its own; every edit goes through the
     * shared states.
     */
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = { preguntaTrabajos.value = false },
                content = { Text("Cancelar") }
            )
            TextButton(
                onClick = { addSugeridos() },
                content = { Text("Agregar al final") }
            )
        }
    }

    /**
     * Nothing here prevents duplicates, so each press appends sugeridos once more.
     */
    private fun addSugeridos() {
        // Trailing whitespace is trimmed so exactly one newline separates old and new text:
        // "A\n\n" plus "B" gives "A\nB". Empty text yields a leading newline.
        val actual = trabajos.value.trimEnd()
        trabajos.value = "$actual\n$sugeridos"

        // The prompt closes only after the text is updated.
        preguntaTrabajos.value = false

        // The confirmation appears only on the append path, never on cancel.
        Toast.makeText(
            context,
            "Trabajos agregados al final",
            Toast.LENGTH_SHORT
        ).show()
    }

}
