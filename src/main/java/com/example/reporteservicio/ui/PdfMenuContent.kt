/*
 * Builds three dropdown entries that view, save or export, and share a PDF, each forwarding to its
 * own callback. Menu visibility lives in a MutableState passed in by the caller, and these items
 * only ever set it to false, never true. invoke takes the ColumnScope of the enclosing content, so
 * it is meant to be called from a column-shaped container such as a DropdownMenu body.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * menuPdf is shared with the code that shows the menu, so writing false here recomposes whatever
 * reads it.
 */
class PdfMenuContent(
    private val onVerPdf: () -> Unit,
    private val onGuardarPdf: () -> Unit,
    private val onCompartirPdf: () -> Unit,
    private val menuPdf: MutableState<Boolean>
) {
    // Each option closes the menu before running its action.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Items appear top to bottom in call order: view, save or export, then share.
        DropdownMenuItem(
            text = { androidx.compose.material3.Text("Ver PDF") },
            onClick = {
                menuPdf.value = false
                onVerPdf()
            },
            leadingIcon = {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "Ver PDF"
                )
            }
        )
        // The visible label names both saving and exporting, while its content description
        // mentions only saving.
        DropdownMenuItem(
            text = { androidx.compose.material3.Text("Guardar/Exportar PDF") },
            onClick = {
                menuPdf.value = false
                onGuardarPdf()
            },
            leadingIcon = {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Done,
                    contentDescription = "Guardar PDF"
                )
            }
        )
        // Because menuPdf is set before onCompartirPdf runs, the menu stays closed even if the
        // callback throws.
        DropdownMenuItem(
            text = { androidx.compose.material3.Text("Compartir PDF") },
            onClick = {
                menuPdf.value = false
                onCompartirPdf()
            },
            leadingIcon = {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Share,
                    contentDescription = "Compartir PDF"
                )
            }
        )
    }
}
