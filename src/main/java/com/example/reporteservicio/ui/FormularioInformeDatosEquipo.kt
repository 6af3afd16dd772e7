/*
 * A block of equipment fields edits six caller-owned text states for a report. Each selector
 * writes its chosen value straight back into the matching state. Option lists come from
 * UserPreferences on every recomposition. The model list depends on the chosen client, and the
 * serial list depends on both client and model, so picks must go top to bottom for the lists to
 * narrow. Brand and asset type offer the same options whatever else is selected.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.InformeInstalacion
import com.example.reporteservicio.data.UserPreferences

// ── Formulario ────────────────────────────────────────────────────────────────

internal class FormularioInformeDatosEquipo(
    private val prefs: UserPreferences,
    private val cliente: MutableState<String>,
    private val modelo: MutableState<String>,
    private val serie: MutableState<String>,
    private val marca: MutableState<String>,
    private val versionSoftware: MutableState<String>,
    private val tipoActivo: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Each read of cliente.value and modelo.value here makes this block recompose when they
        // change, so the model and serial lists below follow the current selection.
        CampoSelectorInf(cliente.value, { cliente.value = it }, "Cliente", prefs.getClientes())
        // Models are looked up for the current cliente. Changing the client does not clear modelo,
        // so a model from the previous client can stay selected.
        CampoSelectorInf(
            modelo.value,
            { modelo.value = it },
            "Modelo",
            prefs.getModelos(cliente.value),
        )
        // Serial options depend on both cliente and modelo. Changing either one only rewrites its
        // own state, so an earlier serie value stays until the user picks again.
        CampoSelectorInf(
            serie.value,
            { serie.value = it },
            "Números de serie",
            prefs.getSeries(cliente.value, modelo.value),
        )
        // The brand list ignores cliente and modelo and always comes from prefs.getMarcas().
        CampoSelectorInf(marca.value, { marca.value = it }, "Marca", prefs.getMarcas())
        // The weight modifiers below need this Row's scope, so both fields must stay inside it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give the two fields half the row each.
            CampoTextoInf(
                versionSoftware.value,
                { versionSoftware.value = it },
                "Versión software",
                Modifier.weight(1f),
            )
            // Asset types come from the fixed InformeInstalacion.OPCIONES_TIPO_ACTIVO list, not
            // from saved preferences.
            CampoSelectorInf(
                tipoActivo.value,
                { tipoActivo.value = it },
                "Tipo del activo",
                InformeInstalacion.OPCIONES_TIPO_ACTIVO,
                Modifier.weight(1f),
            )
        }
    }
}
