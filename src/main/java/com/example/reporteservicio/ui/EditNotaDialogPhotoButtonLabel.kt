/*
 * Draws the content of a photo button in a row: an add-photo icon, then a label that depends on
 * whether the shared image string is blank.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.EditNotaDialogPhotoButtonLabel(imagen: MutableState<String>) {
    // The icon has no content description because the text next to it already names the action.
    Icon(imageVector = Icons.Default.AddPhotoAlternate, contentDescription = null)
    Spacer(modifier = Modifier.height(0.dp))
    // A blank or whitespace-only value offers "add". Any other value offers "change". The leading
    // space separates the text from the icon.
    Text(text = if (imagen.value.isBlank()) " Agregar foto" else " Cambiar foto")
}
