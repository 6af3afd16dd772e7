package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.HojaCronograma

@Composable
internal fun ColumnScope.ImportarCronogramaColumnContent(
    hojasLeidas: List<HojaCronograma>,
    hoja: HojaCronograma,
    anio: MutableState<String>,
    ingeniero: MutableState<String>,
    hojaSeleccionada: MutableState<HojaCronograma?>,
    desmarcadas: MutableState<Set<String>>,
    omitirRealizados: MutableState<Boolean>,
    diasAviso: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DropdownSelector(
            titulo = "Mes (hoja del Excel)",
            opciones = hojasLeidas.map { it.nombre },
            seleccionado = hoja.nombre,
            onSeleccionar = { nombre ->
                hojaSeleccionada.value = hojasLeidas.first { it.nombre == nombre }
                hojaSeleccionada.value?.anioDetectado?.let { anio.value = it.toString() }
                desmarcadas.value = emptySet()
                ingeniero.value = "TODOS"
            }
        )

        // Lista de ingenieros detectados en esta hoja (columna ASIGNADO A)
        val ingenieros = remember(hoja) {
            listOf("TODOS") + hoja.filas
                .map { it.asignadoA.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .distinct()
                .sorted()
        }
        DropdownSelector(
            titulo = "Ingeniero (ASIGNADO A)",
            opciones = ingenieros,
            seleccionado = ingeniero.value,
            onSeleccionar = { seleccion ->
                ingeniero.value = seleccion
                desmarcadas.value = emptySet()   // al cambiar de ingeniero, re-seleccionar todo
            }
        )

        // Switch para omitir filas de MP ya realizadas en el Excel
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Omitir MP ya realizados",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // Only stores the flag; no row is skipped inside this composable.
            Switch(
                checked = omitirRealizados.value,
                onCheckedChange = { omitirRealizados.value = it }
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = anio.value,
                onValueChange = { anio.value = it.filter(Char::isDigit).take(4) },
                label = { Text("Año") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = diasAviso.value,
                onValueChange = { diasAviso.value = it.filter(Char::isDigit).take(3) },
                label = { Text("Días antes de avisar") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        Text(
            "Todos se importan como PENDIENTES, programados para el último día del mes. Tú los marcas como realizados en la app.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
