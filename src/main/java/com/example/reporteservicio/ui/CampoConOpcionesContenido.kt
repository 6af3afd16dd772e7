/*
 * Shows the body of a field where the user either picks from a list or types free text: a title, a
 * search box, a scrolling list of matching options, and Close and Use-text buttons. The caller
 * owns both states. `texto` holds the query and `abierto` holds whether the field is open. Typing
 * only updates `texto`. `onCambio` runs only when an option or the typed text is chosen, and it is
 * followed by closing.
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

@Composable
internal fun CampoConOpcionesContenido(
    etiqueta: String,
    opciones: List<String>,
    texto: MutableState<String>,
    onCambio: (String) -> Unit,
    abierto: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            etiqueta,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
        // Edits go straight into the caller's state. Each keystroke recomposes this function,
        // which refilters the list below.
        OutlinedTextField(
            value = texto.value,
            onValueChange = { texto.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar o escribir libre") },
            singleLine = true
        )
        // A blank query lists every option. Otherwise the trimmed query is matched as a substring,
        // ignoring case. For example, "  bomba " keeps "Bomba de agua" and "Revisar bomba".
        val filtrados = if (texto.value.isBlank()) {
            opciones
        } else {
            val q = texto.value.trim()
            opciones.filter { it.contains(q, ignoreCase = true) }
        }
        // The list is capped at 320dp tall and scrolls inside that height, so long option lists
        // don't push the buttons away.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            filtrados.forEach { op ->
                Text(
                    text = op,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The chosen value is reported before the field is closed.
                            onCambio(op)
                            abierto.value = false
                        }
                        .padding(vertical = 12.dp, horizontal = 4.dp)
                )
                HorizontalDivider()
            }
            // This hint also shows when `opciones` itself is empty.
            if (filtrados.isEmpty()) {
                Text(
                    "Sin coincidencias. Pulsa \"Usar texto\" para guardar lo escrito.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Closes without calling `onCambio`, and the typed text stays in `texto`.
            TextButton(onClick = { abierto.value = false }) { Text("Cerrar") }
            // Disabled for blank text, so this button never sends a blank value. It sends the
            // trimmed text, so " Filtro " becomes "Filtro".
            TextButton(
                enabled = texto.value.isNotBlank(),
                onClick = {
                    onCambio(texto.value.trim())
                    abierto.value = false
                }
            ) { Text("Usar texto") }
        }
    }
}
