/*
 * Adds two send options to a dropdown column. Both close the menu through the shared flag, then
 * call the callback with or without images.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.NotaCardMenuItems(
    onWhatsApp: (Boolean) -> Unit,
    menuEnviar: MutableState<Boolean>
) {
    // The menu flag is cleared before the callback runs. `true` asks for images, `false` for text
    // only.
    DropdownMenuItem(
        text = { Text("Con imagenes") },
        onClick = { menuEnviar.value = false; onWhatsApp(true) }
    )
    DropdownMenuItem(
        text = { Text("Solo texto") },
        onClick = { menuEnviar.value = false; onWhatsApp(false) }
    )
}
