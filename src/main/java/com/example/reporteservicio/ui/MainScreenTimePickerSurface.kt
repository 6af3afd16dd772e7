/*
 * Shows the time-selection panel: a titled surface that holds a TimePicker bound to timeState,
 * with Cancelar and Aceptar buttons below it. Both buttons hide the panel by setting
 * showTimePicker to false. Only Aceptar reads timeState and writes the chosen time into hora as a
 * zero-padded 24-hour string. Until then the hour and minute stay only in timeState, so cancelling
 * leaves hora unchanged.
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Panel modal contenedor del TimePicker (título, picker, acciones).
@OptIn(ExperimentalMaterial3Api::class)
internal class MainScreenTimePickerSurface(
    private val timeState: TimePickerState,
    private val showTimePicker: MutableState<Boolean>,
    private val hora: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp
        ) {
            Column(Modifier.padding(20.dp)) {
                val titulo = MaterialTheme.typography.titleMedium
                Text(
                    "Selecciona la hora", // Título constante
                    style = titulo
                )
                Spacer(Modifier.height(16.dp))
                TimePicker(state = timeState)
                Spacer(Modifier.height(8.dp))
                // Arrangement.End pushes both buttons to the right edge in the order they are
                // declared, so Cancelar appears to the left of Aceptar.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // This only hides the panel. It does not reset timeState, so the picked values
                    // remain in that state object.
                    val onClickCancel =
                        remember {
                            {
                                showTimePicker.value = false
                            }
                        }
                    TextButton(
                        onClick = onClickCancel,
                        content = { Text("Cancelar") }
                    )
                    // The key is timeState, so the closure is rebuilt only when a different
                    // TimePickerState is passed in.
                    val onClickAccept =
                        remember(timeState) {
                            {
                                // Guardamos en formato 24h HH:mm
                                val hh = timeState.hour
                                val mm = timeState.minute
                                // Each field is padded to two digits: hour 9 and minute 5 become
                                // "09:05", and hour 14 and minute 7 become "14:07". The hour is
                                // read as 0–23, so the result is in 24-hour format.
                                hora.value = "%02d:%02d".format(hh, mm)
                                // The hide comes after the write, so hora already holds the new
                                // time when the panel leaves the screen.
                                showTimePicker.value = false
                            }
                        }
                    TextButton(
                        onClick = onClickAccept,
                        content = { Text("Aceptar") }
                    )
                }
            }
        }
    }
}
