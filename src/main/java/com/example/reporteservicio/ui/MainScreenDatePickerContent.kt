/*
 * Shows the Material3 DatePicker bound to the shared datePickerState, which the confirm button
 * later reads the user's selection from.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

// Contenido del diálogo con el widget de fecha.
@OptIn(ExperimentalMaterial3Api::class)
internal class MainScreenDatePickerContent(
    private val datePickerState: DatePickerState,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Tapping days only changes datePickerState; nothing reaches fecha until Aceptar is
        // pressed.
        DatePicker(state = datePickerState)
    }
}
