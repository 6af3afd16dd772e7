/*
 * Turns the date picker's selection into the stored date and closes the dialog. Tapping Aceptar
 * passes the selected milliseconds to formatFechaUtc and writes the result into fecha, then sets
 * showDatePicker to false.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Botón para confirmar DatePicker: calcula fecha seleccionada y cierra diálogo.
@OptIn(ExperimentalMaterial3Api::class)
internal class MainScreenDatePickerConfirmButton(
    private val datePickerState: androidx.compose.material3.DatePickerState,
    private val fecha: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The key is datePickerState, so the same click lambda is reused across recompositions as
        // long as the picker state object does not change.
        val onClickConfirmDate = remember(datePickerState) {
            {
                // When no date is selected the millis are null, so fecha keeps its previous value,
                // but the dialog still closes.
                datePickerState.selectedDateMillis?.let {
                    fecha.value = formatFechaUtc(it)
                }
                showDatePicker.value = false
            }
        }
        TextButton(
            onClick = onClickConfirmDate,
            content = { Text("Aceptar") }
        )
    }
}
