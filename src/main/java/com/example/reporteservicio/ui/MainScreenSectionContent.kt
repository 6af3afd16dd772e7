/*
 * Renders the main section's client, model and serial inputs as autocomplete fields that write
 * into caller-owned mutable states, and editing the model fills in the serial from stored
 * preferences for the current client.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.reporteservicio.data.UserPreferences

class MainScreenSectionContent(
    private val prefs: UserPreferences,
    private val modelos: List<String>,
    private val series: List<String>,
    private val cliente: MutableState<String>,
    private val clientes: MutableState<List<String>>,
    private val modelo: MutableState<String>,
    private val serie: MutableState<String>
) : SectionContent {
    @Composable
    override fun ColumnScope.SectionCardContent() {
        // Client suggestions are read from a state, so changes to them show up on recomposition,
        // unlike the fixed model and serial lists.
        AutocompleteField(
            label = "Cliente",
            value = cliente.value,
            onValueChange = { cliente.value = it },
            suggestions = clientes.value,
            // Fields that depend on the client are reset
            onEliminar = {
                modelo.value = ""
                serie.value = ""
            }
        )
        AutocompleteField(
            label = "Modelo del equipo",
            value = modelo.value,
            onValueChange = onModeloChanged(
                prefs = prefs,
                modeloState = modelo,
                clienteState = cliente,
                serieState = serie
            ),
            suggestions = modelos
        )
        AutocompleteField(
            label = "Serie",
            value = serie.value,
            onValueChange = { serie.value = it },
            suggestions = series
        )
    }

    /**
     * Builds the model handler: it stores the typed text, then asks prefs for a serial keyed by
     * the current client and that text; a null result leaves the serial unchanged, so an earlier
     * serial stays after a model with no stored match.
     */
    private fun onModeloChanged(
        prefs: UserPreferences,
        modeloState: MutableState<String>,
        clienteState: MutableState<String>,
        serieState: MutableState<String>
    ): (String) -> Unit = { texto ->
        modeloState.value = texto
        prefs.getSerie(clienteState.value, texto)?.let { serieState.value = it }
    }
}
