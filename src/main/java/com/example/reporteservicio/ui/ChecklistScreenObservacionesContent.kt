/*
 * Renders an "Observaciones" section: a primary-colored icon and title above a full-width outlined
 * text field of at least two lines. The text lives in the MutableState passed to the constructor,
 * so the caller that owns that state reads the current notes, and any change to it is shown on
 * recomposition. Content extends ColumnScope, so it can only be called inside a Column's content
 * lambda.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ChecklistScreenObservacionesContent(private val observaciones: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null because the title text beside the icon already names
                // the section.
                Icon(Icons.Default.Notes, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Observaciones", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            }
            // The field only shows observaciones.value, so typed text appears only because
            // onValueChange writes it back to that state.
            OutlinedTextField(value = observaciones.value, onValueChange = { observaciones.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Observaciones") }, minLines = 2)
        }
    }
}
