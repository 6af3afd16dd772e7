package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.reporteservicio.data.PerifericoMovimiento
import com.example.reporteservicio.data.UserPreferences

/**
 * Body of the peripherals form. It reads the list state itself, so the cards and the add button
 * always read and write the current list.
 */
@Composable
internal fun FormularioMovimientoPerifericos(
    perifericos: MutableState<List<PerifericoMovimiento>>,
    prefs: UserPreferences,
    cliente: MutableState<String>,
) {
    Text(
        text = "Agrega cada periférico con su modelo, código GP, número de serie y marca. En el PDF salen de a dos por fila, como en el formato oficial.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Position of each entry, passed to its card. With three entries the last card gets 2.
    perifericos.value.forEachIndexed { index, periferico ->
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            FormularioMovimientoProductoCard(index, periferico, prefs, perifericos, cliente)
        }
    }
    // Each click appends to the list current at that moment: two entries become three.
    FilledTonalButton(onClick = { perifericos.value = perifericos.value + PerifericoMovimiento() }) {
        Icon(Icons.Default.Add, null)
        Text(" Agregar periférico")
    }
}
