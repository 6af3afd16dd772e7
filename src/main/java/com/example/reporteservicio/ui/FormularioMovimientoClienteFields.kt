/*
 * Draws the client section of a movement form and is called like a function from a composable.
 * Each field gets its current text from a MutableState that the caller owns, and each edit is
 * written straight back into that state. The caller keeps the values, and reading them here
 * recomposes these fields when they change.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.UserPreferences

class FormularioMovimientoClienteFields(
    private val prefs: UserPreferences,
    private val cliente: MutableState<String>,
    private val codCliente: MutableState<String>,
    private val direccion: MutableState<String>,
    private val ciudad: MutableState<String>,
    private val contacto: MutableState<String>,
    private val telefono: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The name field is given the list from prefs.getClientes(), which is called again on
        // every recomposition.
        CampoSelectorMov(cliente.value, { cliente.value = it }, "Nombre", prefs.getClientes())
        CampoTextoMov(codCliente.value, { codCliente.value = it }, "Cod cliente")
        CampoTextoMov(direccion.value, { direccion.value = it }, "Dirección")
        CampoTextoMov(ciudad.value, { ciudad.value = it }, "Ciudad")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both fields use weight(1f), so they split the row equally. Each takes half of the
            // width left after the 8 dp gap.
            CampoTextoMov(contacto.value, { contacto.value = it }, "Contacto", Modifier.weight(1f))
            CampoTextoMov(telefono.value, { telefono.value = it }, "Teléfono", Modifier.weight(1f))
        }
    }
}
