/*
 * Renders a searchable picker panel where the user either taps one of the given options or commits
 * free text. Typing writes straight into the caller-owned texto state, and each recomposition
 * re-filters the list from it. Picking an item or pressing "Usar texto" reports the value through
 * onCambio and then sets abierto to false, so the caller can hide the panel; texto is never
 * cleared here.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun CampoSelectorInfSurface(
    etiqueta: String,
    opciones: List<String>,
    texto: MutableState<String>,
    onCambio: (String) -> Unit,
    abierto: MutableState<Boolean>
) {
    // Takes 95% of the available width, leaving a small margin when shown inside a dialog or
    // overlay.
    Surface(
        modifier = Modifier.fillMaxWidth(0.95f),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 6.dp
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(etiqueta, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Edits go to the shared texto state only; onCambio is not called until a choice is
            // confirmed.
            OutlinedTextField(
                value = texto.value,
                onValueChange = { texto.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar o escribir", style = MaterialTheme.typography.bodyLarge) },
                singleLine = true
            )

            // Options matching the typed text, case-insensitive
            val filtradas = if (texto.value.isBlank()) opciones
            else opciones.filter { it.contains(texto.value.trim(), ignoreCase = true) }

            // Capped at 320dp and scrollable, so long option lists don't push the buttons off
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Tapping reports the option exactly as listed, not the typed text. For example,
                // with " ab " typed and options "Cabo", "Lab" and "Xyz", the trimmed "ab" leaves
                // "Cabo" and "Lab".
                filtradas.forEach { e ->
                    Text(
                        text = e,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCambio(e); abierto.value = false }
                            .padding(horizontal = 4.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    HorizontalDivider()
                }
                // Shown only when typed text matches nothing, since blank text shows every option.
                if (filtradas.isEmpty()) {
                    Text(
                        "Sin coincidencias. Pulsa \"Usar texto\" para guardar lo escrito.",
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Closes without calling onCambio, leaving the typed text in texto.
                TextButton(onClick = { abierto.value = false }) { Text("Cancelar") }
                // Commits the trimmed text. The button is disabled while the field is blank, so an
                // empty value is never reported this way.
                TextButton(
                    onClick = { onCambio(texto.value.trim()); abierto.value = false },
                    enabled = texto.value.isNotBlank()
                ) { Text("Usar texto") }
            }
        }
    }
}
