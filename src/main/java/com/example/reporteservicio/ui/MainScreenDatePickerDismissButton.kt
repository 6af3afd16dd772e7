/*
 * Closes the date picker without changing anything. Tapping Cancelar only sets showDatePicker to
 * false, so fecha and the picker state stay as they were.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Botón para descartar DatePicker sin cambios.
internal class MainScreenDatePickerDismissButton(
    private val showDatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With no key, the closure built on the first composition is kept and reused.
        val onClickDismissDate = remember { { showDatePicker.value = false } }
        TextButton(
            onClick = onClickDismissDate,
            content = { Text("Cancelar") }
        )
    }
}
