/*
 * Renders three dropdown entries to view, save or share a PDF. Each click writes false to the
 * caller-owned Boolean state and then runs the matching callback, so the flag is already cleared
 * when the action starts. Because it defines an operator invoke, the object is called like a
 * composable function from a dropdown's content.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DesinstalacionCardPdfMenu(
    private val onVerPdf: () -> Unit,
    private val onGuardarPdf: () -> Unit,
    private val onCompartirPdf: () -> Unit,
    private val menuPdfState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        // Every item here follows the same pattern: reset the shared flag first, then hand control
        // to the callback given to the constructor.
        DropdownMenuItem(
            text = { Text("Ver PDF") },
            onClick = {
                menuPdfState.value = false
                onVerPdf()
            },
            leadingIcon = { Icon(Icons.Default.PictureAsPdf, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Guardar PDF") },
            onClick = {
                menuPdfState.value = false
                onGuardarPdf()
            },
            leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Compartir PDF") },
            onClick = {
                menuPdfState.value = false
                onCompartirPdf()
            },
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
        )
    }
}
