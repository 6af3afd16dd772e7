/*
 * Renders two dropdown menu entries, one to save and one to share an Excel file. Each click sets
 * the caller-owned Boolean state to false and then runs the matching callback passed in at
 * construction. Because it defines an operator invoke, the instance is called like a composable
 * function inside a dropdown's content.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DesinstalacionCardExcelMenu(
    private val onGuardarExcel: () -> Unit,
    private val onCompartirExcel: () -> Unit,
    private val menuExcelState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        // The icon has no content description because the item's text already labels it.
        DropdownMenuItem(
            text = { Text("Guardar Excel") },
            onClick = {
                menuExcelState.value = false
                onGuardarExcel()
            },
            leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Compartir Excel") },
            onClick = {
                menuExcelState.value = false
                onCompartirExcel()
            },
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
        )
    }
}
