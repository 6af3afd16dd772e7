package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.UserPreferences

// ── Formulario Equipo usado a retirar ─────────────────────────────────────────

internal class FormularioDesinstalacionContent(
    private val prefs: UserPreferences,
    private val modelo: MutableState<String>,
    private val cliente: MutableState<String>,
    private val serie: MutableState<String>,
    private val marca: MutableState<String>,
    private val anioFabricacion: MutableState<String>,
    private val codigoSimed: MutableState<String>,
    private val estadoEquipo: MutableState<String>,
    private val fechaEntrega: MutableState<String>,
    private val fechaRetiro: MutableState<String>
) {
    /**
     * Each getter reads the state on every access, so reads made inside invoke() happen during
     * composition and any change to a field recomposes the form; caching these values in plain
     * vals would freeze the fields.
     */
    private val valorModelo: String get() = modelo.value
    private val valorCliente: String get() = cliente.value
    private val valorSerie: String get() = serie.value
    private val valorMarca: String get() = marca.value
    private val valorAnioFabricacion: String get() = anioFabricacion.value
    private val valorCodigoSimed: String get() = codigoSimed.value
    private val valorEstadoEquipo: String get() = estadoEquipo.value
    private val valorFechaEntrega: String get() = fechaEntrega.value
    private val valorFechaRetiro: String get() = fechaRetiro.value

    /**
     * Cliente has no setter: this form only reads it to filter the modelo and serie choices.
     */
    private fun asignarModelo(valor: String) { modelo.value = valor }
    private fun asignarSerie(valor: String) { serie.value = valor }
    private fun asignarMarca(valor: String) { marca.value = valor }
    private fun asignarAnioFabricacion(valor: String) { anioFabricacion.value = valor }
    private fun asignarCodigoSimed(valor: String) { codigoSimed.value = valor }
    private fun asignarEstadoEquipo(valor: String) { estadoEquipo.value = valor }
    private fun asignarFechaEntrega(valor: String) { fechaEntrega.value = valor }
    private fun asignarFechaRetiro(valor: String) { fechaRetiro.value = valor }

    /**
     * The prefs lookups below run again on every recomposition of this form.
     */
    @Composable
    operator fun invoke() {
        // Modelo options depend on the current cliente, so changing cliente elsewhere refreshes
        // this list.
        CampoConOpciones(
            valor = valorModelo,
            onValueChange = ::asignarModelo,
            label = "Modelo",
            opciones = prefs.getModelos(valorCliente),
        )
        // Series are filtered by both cliente and modelo; changing modelo refreshes the options
        // but leaves any serie already entered unchanged.
        CampoConOpciones(
            valor = valorSerie,
            onValueChange = ::asignarSerie,
            label = "Número de serie",
            opciones = prefs.getSeries(valorCliente, valorModelo),
        )
        CampoConOpciones(
            valor = valorMarca,
            onValueChange = ::asignarMarca,
            label = "Marca",
            opciones = prefs.getMarcas(),
        )
        // Equal weights give each field half of the row width after the 8 dp gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CampoTexto(
                valor = valorAnioFabricacion,
                onValueChange = ::asignarAnioFabricacion,
                label = "Año fabricación",
                modifier = Modifier.weight(1f),
            )
            CampoTexto(
                valor = valorCodigoSimed,
                onValueChange = ::asignarCodigoSimed,
                label = "Código SIMED",
                modifier = Modifier.weight(1f),
            )
        }
        CampoConOpciones(
            valor = valorEstadoEquipo,
            onValueChange = ::asignarEstadoEquipo,
            label = "Estado del equipo",
            opciones = listOf("OPERATIVO", "NO OPERATIVO", "OPERATIVO CON LIMITACIONES"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CampoFecha(
                valor = valorFechaEntrega,
                onValueChange = ::asignarFechaEntrega,
                label = "Entrega a logística",
                modifier = Modifier.weight(1f),
            )
            CampoFecha(
                valor = valorFechaRetiro,
                onValueChange = ::asignarFechaRetiro,
                label = "Retiro por logística",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
