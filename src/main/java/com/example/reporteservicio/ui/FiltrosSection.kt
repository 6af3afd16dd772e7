/*
 * Shows three linked dropdowns for category, visit type and service type. Picking a category also
 * resets both dependent selections through primeraVisita and primerServicio. The visit and service
 * lists arrive already filtered from the caller.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.FiltrosSection(
    visitasFiltradas: List<String>,
    serviciosFiltrados: List<String>,
    categoria: MutableState<Grupo>,
    tipoVisita: MutableState<String>,
    tipoServicio: MutableState<String>,
) {
    DropdownSelector(
        "Categoría",
        Grupo.entries.map { it.label },
        categoria.value.label
    ) { label ->
        val g = Grupo.entries.first { it.label == label }
        categoria.value = g
        tipoVisita.value = primeraVisita(g)
        tipoServicio.value = primerServicio(g)
    }
    DropdownSelector(
        "Tipo de visita",
        visitasFiltradas,
        tipoVisita.value
    ) { tipoVisita.value = it }
    DropdownSelector(
        "Tipo de servicio - tarea",
        serviciosFiltrados,
        tipoServicio.value
    ) { tipoServicio.value = it }
}
