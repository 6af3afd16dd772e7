/*
 * Renders a searchable picker. It shows a title, a search field bound to the shared texto state, a
 * height-capped scrolling list of opciones filtered by that text, and Cerrar and Usar texto
 * buttons. Tapping an option passes it to onCambio. Usar texto passes the trimmed typed text
 * instead, so values outside opciones can also be chosen. Each of these three actions clears
 * abierto, the flag that CampoSelectorMovCollector sets to true on a released press. The class
 * keeps no state of its own beyond the holders it is given.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CampoSelectorMovContent(
    private val etiqueta: String,
    private val opciones: List<String>,
    private val texto: MutableState<String>,
    private val onCambio: (String) -> Unit,
    private val abierto: MutableState<Boolean>,
) {
    /**
     * Reads texto.value, so the content recomposes on every keystroke and the filtered list is
     * recomputed each time.
     */
    @Composable
    fun Content() {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = etiqueta,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Typing only updates texto. onCambio is not called until an option or Usar texto
                // is tapped.
                OutlinedTextField(
                    value = texto.value,
                    onValueChange = { texto.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Buscar") },
                    singleLine = true,
                )
                // Opciones que contienen el texto escrito, sin distinguir mayúsculas
                val filtradas =
                    if (texto.value.isBlank()) {
                        // Blank or whitespace-only text shows every option unfiltered, in their
                        // original order.
                        opciones
                    } else {
                        // Trimming keeps surrounding spaces from blocking matches. For example, "
                        // bomba " still matches "Bomba de agua".
                        val q = texto.value.trim()
                        opciones.filter { it.contains(q, ignoreCase = true) }
                    }
                // The list is capped at 320dp and scrolls inside that height, so a long option
                // list does not push the buttons below it out of reach.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    filtradas.forEach { opcion ->
                        Text(
                            text = opcion,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The option is handed over exactly as listed, untrimmed,
                                        // and abierto is cleared only after onCambio returns.
                                        onCambio(opcion)
                                        abierto.value = false
                                    }.padding(horizontal = 4.dp, vertical = 12.dp),
                        )
                        HorizontalDivider()
                    }
                    // This message appears when the typed text matches nothing. It also appears
                    // when opciones itself is empty, even with blank text.
                    if (filtradas.isEmpty()) {
                        Text(
                            text = "Sin coincidencias. Pulsa \"Usar texto\" para guardar lo escrito.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Closes without calling onCambio. Whatever was typed stays in texto for the
                    // next time the picker is shown.
                    TextButton(onClick = { abierto.value = false }) {
                        Text("Cerrar")
                    }
                    // This button is disabled for blank text, so it never sends an empty or
                    // whitespace-only string to onCambio.
                    TextButton(
                        onClick = {
                            onCambio(texto.value.trim())
                            abierto.value = false
                        },
                        enabled = texto.value.isNotBlank(),
                    ) {
                        Text("Usar texto")
                    }
                }
            }
    }
}
