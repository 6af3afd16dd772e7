/*
 * Renders one editable card for a single peripheral in a movement form, backed by a list held in a
 * shared MutableState. Every edit or delete copies the current list, changes the entry at index,
 * and writes the whole new list back, so any composable reading perifericos sees the update. Model
 * options and brand suggestions come from UserPreferences and depend on the current cliente value.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.PerifericoMovimiento
import com.example.reporteservicio.data.UserPreferences

/**
 * Callers here copy this list with toMutableList before changing it, so the list held by the state
 * is replaced rather than mutated.
 */
private fun formularioMovimientoPerifericos(perifericos: MutableState<List<PerifericoMovimiento>>) = perifericos.value
/**
 * Replaces the entire list in one assignment, which is the only way the card writes to the shared
 * state.
 */
private fun setFormularioMovimientoPerifericos(perifericos: MutableState<List<PerifericoMovimiento>>, l: List<PerifericoMovimiento>) { perifericos.value = l }
/**
 * Read inside each callback, so lookups use the client value at the moment of the edit, not at
 * composition.
 */
private fun formularioMovimientoCliente(cliente: MutableState<String>) = cliente.value

/**
 * index is both the entry's position in perifericos and its on-screen number, so index 0 shows
 * "Periférico 1". Field edits assign l[index] with no range check, so index must be valid for the
 * current list.
 */
@Composable
internal fun ColumnScope.FormularioMovimientoProductoCard(
    index: Int,
    periferico: PerifericoMovimiento,
    prefs: UserPreferences,
    perifericos: MutableState<List<PerifericoMovimiento>>,
    cliente: MutableState<String>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Periférico ${index + 1}",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            // Removing shifts later entries down by one; deleting index 1 of three makes the
            // former third entry index 1. If index is out of range, the list is written back
            // unchanged.
            IconButton(
                onClick = {
                    val l = formularioMovimientoPerifericos(perifericos).toMutableList()
                    if (index in l.indices) l.removeAt(index)
                    setFormularioMovimientoPerifericos(perifericos, l)
                }
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Eliminar periférico",
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(20.dp)
                )
            }
        }

        // Brand lookup order when the brand is blank: the client's catalog, then the general
        // model-to-brand mapping, then an empty string. If the brand already has a value, it is
        // kept whatever model is picked.
        CampoSelectorMov(
            value = periferico.modelo,
            onValueChange = { nuevoModelo ->
                // Suggest a brand only when none is set yet
                val marcaSugerida = if (periferico.marca.isBlank())
                    prefs.getMarcaCatalogo(formularioMovimientoCliente(cliente), nuevoModelo)
                        ?: prefs.getMarcaDeModelo(nuevoModelo)
                        ?: ""
                else periferico.marca
                val l = formularioMovimientoPerifericos(perifericos).toMutableList()
                l[index] = periferico.copy(modelo = nuevoModelo, marca = marcaSugerida)
                setFormularioMovimientoPerifericos(perifericos, l)
            },
            label = "Modelo",
            items = prefs.getModelos(formularioMovimientoCliente(cliente))
        )
        // Both fields use weight(1f), so they split the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each field edit stores a copy of periferico with one field changed, so the other
            // fields come from the value this card was composed with.
            CampoTextoMov(
                label = "Código GP",
                value = periferico.codigoGp,
                onValueChange = {
                    val l = formularioMovimientoPerifericos(perifericos).toMutableList()
                    l[index] = periferico.copy(codigoGp = it)
                    setFormularioMovimientoPerifericos(perifericos, l)
                },
                modifier = Modifier.weight(1f)
            )
            CampoTextoMov(
                label = "Nro de serie",
                value = periferico.serie,
                onValueChange = {
                    val l = formularioMovimientoPerifericos(perifericos).toMutableList()
                    l[index] = periferico.copy(serie = it)
                    setFormularioMovimientoPerifericos(perifericos, l)
                },
                modifier = Modifier.weight(1f)
            )
        }
        // Brand options are not filtered by client, unlike the model options. A brand picked here
        // stays in place, because later model changes only fill in a blank brand.
        CampoSelectorMov(
            value = periferico.marca,
            onValueChange = {
                val l = formularioMovimientoPerifericos(perifericos).toMutableList()
                l[index] = periferico.copy(marca = it)
                setFormularioMovimientoPerifericos(perifericos, l)
            },
            label = "Marca",
            items = prefs.getMarcas()
        )
    }
}
