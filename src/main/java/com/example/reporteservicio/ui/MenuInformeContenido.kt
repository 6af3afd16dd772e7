/*
 * Fills a dropdown menu with six report actions: view, save and share for the PDF, then a divider,
 * then web signing and view and share for the signed PDF. Each action is a callback passed to the
 * constructor. menuPdf is the open flag that the menu's owner shares with this content. Because
 * the flag is cleared before the callback runs, the menu is already marked closed if the action
 * throws or opens another screen. The ColumnScope argument lets the content be invoked inside the
 * menu's column, but the body does not use it.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Web
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MenuInformeContenido(
    private val onVerPdf: () -> Unit,
    private val onGuardarPdf: () -> Unit,
    private val onCompartirPdf: () -> Unit,
    private val onFirmarWeb: () -> Unit,
    private val onVerFirmado: () -> Unit,
    private val onCompartirFirmado: () -> Unit,
    private val menuPdf: MutableState<Boolean>,
) {

    // Each item closes the menu before running its action.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Leading icons pass null as their content description, so accessibility services announce
        // only the text label.
        DropdownMenuItem(
            text = { Text("Ver PDF") },
            onClick = { menuPdf.value = false; onVerPdf() },
            leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
        )
        DropdownMenuItem(
            text = { Text("Guardar PDF") },
            onClick = { menuPdf.value = false; onGuardarPdf() },
            leadingIcon = { Icon(Icons.Default.Download, null) },
        )
        DropdownMenuItem(
            text = { Text("Compartir PDF") },
            onClick = { menuPdf.value = false; onCompartirPdf() },
            leadingIcon = { Icon(Icons.Default.Share, null) },
        )
        // The divider separates the plain-PDF actions from the web-signing and signed-PDF actions.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("Firmar por Web") },
            onClick = { menuPdf.value = false; onFirmarWeb() },
            leadingIcon = { Icon(Icons.Default.Web, null) },
        )
        DropdownMenuItem(
            text = { Text("Ver PDF firmado") },
            onClick = { menuPdf.value = false; onVerFirmado() },
            leadingIcon = { Icon(Icons.Default.PictureAsPdf, null) },
        )
        DropdownMenuItem(
            text = { Text("Compartir PDF firmado") },
            onClick = { menuPdf.value = false; onCompartirFirmado() },
            leadingIcon = { Icon(Icons.Default.Share, null) },
        )
    }
}
