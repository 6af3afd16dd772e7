/*
 * Supplies the icon and label placed in a save button's row, with the label chosen from estado
 * alone.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Compone el contenido del botón guardar, según el estado seleccionado. */
@Composable
internal fun RowScope.FormularioPreinstalacionBotonGuardar(estado: MutableState<String>) {
    // The icon has no content description because the text beside it labels the button.
    Icon(Icons.Default.Save, contentDescription = null)
    // Any estado other than exactly "FINALIZADO", including empty, shows the draft label. The
    // leading space separates the text from the icon.
    Text(if (estado.value == "FINALIZADO") " Guardar informe" else " Guardar borrador")
}
