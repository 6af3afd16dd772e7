/*
 * Fills a save button's row with an icon and a label that follows the shared status state.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.BotonGuardarContent(
    estadoState: MutableState<String>
) {
    run {
        Icon(
            imageVector = Icons.Default.Save,
            contentDescription = null,
        )
        // Only the exact value "FINALIZADO" picks the movement label; any other value, empty
        // included, picks the draft label.
        Text(
            text = if (estadoState.value == "FINALIZADO") " Guardar movimiento" else " Guardar borrador"
        )
    }
}
