/*
 * Shows a Material 3 time picker with "Cancelar" and "Aceptar" buttons and writes the chosen time
 * into hora as text. Both buttons close the picker by setting showTimePicker to false. Only
 * "Aceptar" writes to hora, so cancelling keeps the previous time. The TimePickerState belongs to
 * the caller, so the picker shows whatever hour and minute the caller last gave it.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because TimePicker and TimePickerState are experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditPreventivoDialogTimePicker(
    timeState: TimePickerState,
    showTimePicker: androidx.compose.runtime.MutableState<Boolean>,
    hora: androidx.compose.runtime.MutableState<String>
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Selecciona la hora", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        TimePicker(state = timeState)
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { showTimePicker.value = false }) { Text("Cancelar") }
            // Zero-pads the state's hour (0–23) and minute, so hour 9 and minute 5 give "09:05".
            TextButton(onClick = {
                hora.value = String.format("%02d:%02d", timeState.hour, timeState.minute)
                showTimePicker.value = false
            }) { Text("Aceptar") }
        }
    }
}
