package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Renders the save and share Excel entries. menuExcelState belongs to the caller, so clearing it
 * here dismisses that dropdown.
 */
private class DesinstalacionCardExcelMenu(
    private val onGuardarExcel: () -> Unit,
    private val onCompartirExcel: () -> Unit,
    private val menuExcelState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        // The state is reset before the callback, so the menu is already closed when saving or
        // sharing starts or fails.
        DropdownMenuItem(
            text = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_15,
            onClick = {
                menuExcelState.value = false
                onGuardarExcel()
            },
            leadingIcon = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_16,
        )
        DropdownMenuItem(
            text = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_17,
            onClick = {
                menuExcelState.value = false
                onCompartirExcel()
            },
            leadingIcon = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_18,
        )
    }
}
