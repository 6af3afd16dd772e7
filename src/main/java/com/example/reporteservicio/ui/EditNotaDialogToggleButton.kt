/*
 * An icon button that flips the shared show-key flag, with its icon drawn from that same flag.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EditNotaDialogToggleButton(mostrarClave: MutableState<Boolean>) {
    // Because the icon reads this state, each tap recomposes it with the opposite icon.
    IconButton(onClick = { mostrarClave.value = !mostrarClave.value }) {
        EditNotaDialogVisibilityIcon(mostrarClave = mostrarClave)
    }
}
