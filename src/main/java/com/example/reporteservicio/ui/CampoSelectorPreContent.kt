/*
 * Draws a searchable choice panel with a title, a text field bound to textoState, a scrollable
 * list of options matching the typed text, and Close and Use-text buttons. Typing writes straight
 * into textoState, which recomposes Content and refilters the list. Picking an option or using the
 * typed text reports it through onCambio and then sets abiertoState to false. Close only sets
 * abiertoState to false, and no path here resets textoState.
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Both MutableStates are passed in and shared with the caller; this class only reads and writes
 * them, so the caller sees the typed text and the open flag as they change.
 */
internal class CampoSelectorPreContent(
    private val etiqueta: String,
    private val opciones: List<String>,
    private val textoState: MutableState<String>,
    private val onCambio: (String) -> Unit,
    private val abiertoState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
                // Reading through the delegate makes Content recompose whenever textoState
                // changes, which recomputes filtradas; for example, typing " bom " trims to "bom"
                // and keeps "Bomba" but drops "Filtro".
                val texto by textoState
                // Options containing the typed text, ignoring case; all of them while nothing is typed
                val filtradas =
                    if (texto.isBlank()) opciones
                    else opciones.filter { it.contains(texto.trim(), ignoreCase = true) }
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = etiqueta,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    OutlinedTextField(
                        value = texto,
                        onValueChange = { textoState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar entre coincidencias o escribir otra") },
                        singleLine = true
                    )
                    // The list is capped at 320 dp and scrolls inside that height, so a long
                    // option list scrolls instead of growing the panel past it.
                    val scrollOpciones = rememberScrollState()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .verticalScroll(scrollOpciones),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        filtradas.forEach { opt ->
                            Text(
                                text = opt,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The chosen option is passed exactly as listed,
                                        // untrimmed, and only then is the panel closed.
                                        onCambio(opt)
                                        abiertoState.value = false
                                    }
                                    .padding(horizontal = 4.dp, vertical = 12.dp),
                                style = MaterialTheme.typography.bodyLarge
                            )
                            HorizontalDivider()
                        }
                        // Blank text shows every option, so this appears only when typed text
                        // matches nothing or opciones itself is empty.
                        if (filtradas.isEmpty()) {
                            Text(
                                text = "Sin coincidencias. Pulsa \"Usar texto\" para guardar lo escrito.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Closes without calling onCambio, so the typed text is not applied.
                        TextButton(onClick = { abiertoState.value = false }) { Text("Cerrar") }
                        // Enabled only for non-blank text; it reports the trimmed text, so "  abc
                        // " is stored as "abc", even when it matches no option.
                        TextButton(
                            onClick = {
                                onCambio(texto.trim())
                                abiertoState.value = false
                            },
                            enabled = texto.isNotBlank()
                        ) { Text("Usar texto") }
                    }
                }
    }
}
