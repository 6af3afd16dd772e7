/*
 * Draws the icon and label inside the save button of the installation report form. The label is
 * read from estado during composition, so changing the document state recomposes the button with
 * the other text.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioInformeGuardarButtonContent(
    private val estado: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // No content description is given, because the text beside the icon already names the
        // action.
        Icon(Icons.Default.Save, contentDescription = null)
        // Any estado other than "FINALIZADO", including "BORRADOR" or empty, shows the draft
        // label. The leading space separates the text from the icon.
        Text(
            if (estado.value == "FINALIZADO") " Guardar informe" else " Guardar borrador",
        )
    }
}
