package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Renders the three PDF entries of a card's dropdown. menuPdfState belongs to the caller, so
 * writing false here dismisses the caller's menu.
 */
private class DesinstalacionCardPdfMenu(
    private val onVerPdf: () -> Unit,
    private val onGuardarPdf: () -> Unit,
    private val onCompartirPdf: () -> Unit,
    private val menuPdfState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        // Each item clears menuPdfState before running its action, so the menu closes even if the
        // action throws.
        DropdownMenuItem(
            text = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_8,
            onClick = {
                menuPdfState.value = false
                onVerPdf()
            },
            leadingIcon = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_9,
        )
        DropdownMenuItem(
            text = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_10,
            onClick = {
                menuPdfState.value = false
                onGuardarPdf()
            },
            leadingIcon = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_11,
        )
        DropdownMenuItem(
            text = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_12,
            onClick = {
                menuPdfState.value = false
                onCompartirPdf()
            },
            leadingIcon = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_13,
        )
    }
}
