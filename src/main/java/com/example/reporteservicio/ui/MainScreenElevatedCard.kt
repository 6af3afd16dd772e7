/*
 * Shows the generated message in a read-only card and offers actions on it: two send buttons that
 * call enviarPorWhatsApp with the current text and a true or false flag, a copy button, and a
 * reset button. The caller owns every form field as MutableState, so the card reads mensaje at
 * click time and the reset writes back into the caller's fields, which then recompose with the new
 * values.
 */
package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AnimatedVisibilityScope.MainScreenElevatedCard(
    context: Context,
    mensaje: MutableState<String>,
    cliente: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    descripcion: MutableState<String>,
    categoria: MutableState<Grupo>,
    tipoVisita: MutableState<String>,
    tipoServicio: MutableState<String>,
    fecha: MutableState<String>,
    hora: MutableState<String>,
) {
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Mensaje generado",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium
            )
            // The field is read-only and its change handler ignores input, so mensaje changes only
            // through the caller or the reset below; minLines keeps six lines of height even when
            // the message is empty.
            OutlinedTextField(
                value = mensaje.value,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth(),
                readOnly = true,
                minLines = 6
            )
            // Both buttons get weight 1f, so they split the row's width evenly after the 12 dp
            // gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The lambda is kept across recompositions and rebuilt only when context changes;
                // it still sends the latest text because it reads mensaje.value when clicked, not
                // when the lambda is created.
                Button(
                    onClick = remember(context) {
                        { enviarPorWhatsApp(context, mensaje.value, true) }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Enviar a...")
                }
                // Same as the button above, except the flag passed is false.
                FilledTonalButton(
                    onClick = remember(context) {
                        { enviarPorWhatsApp(context, mensaje.value, false) }
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Enviar al técnico")
                }
            }
            // Copies whatever mensaje holds at click time, including an empty string after a
            // reset.
            OutlinedButton(
                onClick = remember(context) {
                    { copiarAlPortapapeles(context, mensaje.value) }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Copiar")
            }
            FilledTonalButton(
                onClick = remember {
                    {
                        cliente.value   = ""
                        modelo.value    = ""
                        serie.value     = ""
                        descripcion.value = ""
                        // The category goes back to PLANIFICADO, and the visit and service types
                        // come from that same group, so the three selections stay consistent with
                        // each other.
                        categoria.value =
                            Grupo.PLANIFICADO
                        tipoVisita.value = primeraVisita(
                            Grupo.PLANIFICADO
                        )
                        tipoServicio.value = primerServicio(
                            Grupo.PLANIFICADO
                        )
                        // Date and time are set to the current values rather than cleared.
                        fecha.value     = fechaActual()
                        hora.value      = horaActual()
                        mensaje.value   = ""
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Nuevo Reporte")
            }
        }
    }
}
