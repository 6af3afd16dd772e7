package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.UserPreferences

/**
 * Emits its fields as sibling children with no container of its own, so the caller's layout
 * decides how they stack.
 */
@Composable
internal fun FormularioDesinstalacionContent(
    prefs: UserPreferences,
    motivo: MutableState<String>,
    estadoContractual: MutableState<String>,
    destinoFinal: MutableState<String>,
    cliente: MutableState<String>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button stores the same code it compares against to choose its colours, so a button
        // looks selected only when motivo holds its code.
        FilledTonalButton(onClick = { motivo.value = "DESINSTALACION" }, modifier = Modifier.weight(1f), colors = seleccionColoresDes(motivo.value == "DESINSTALACION"), content = { Text("Desinstalación") })
        FilledTonalButton(onClick = { motivo.value = "INSTALACION" }, modifier = Modifier.weight(1f), colors = seleccionColoresDes(motivo.value == "INSTALACION"), content = { Text("Instalación") })
    }
    DropdownSelector("Estado contractual", OPCIONES_ESTADO_CONTRACTUAL, estadoContractual.value, { estadoContractual.value = it })
    DropdownSelector("Destino final", OPCIONES_DESTINO_FINAL, destinoFinal.value, { destinoFinal.value = it })
    CampoConOpciones(
        cliente.value,
        { cliente.value = it },
        "Nombre del cliente *",
        prefs.clientes
    )
}
