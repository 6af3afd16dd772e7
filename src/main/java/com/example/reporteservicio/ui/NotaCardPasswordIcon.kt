/*
 * A smaller version of the show/hide key icon. It reads the shared flag to choose both its image
 * and its accessibility label.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NotaCardPasswordIcon(mostrarClave: MutableState<Boolean>) {
    // At 18 dp it fits inline in a card, while the dialog's copy keeps the default size.
    Icon(
        imageVector = if (mostrarClave.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (mostrarClave.value) "Ocultar clave" else "Mostrar clave",
        modifier = Modifier.size(18.dp)
    )
}
