/*
 * Builds the report form's top app bar and only lays it out, passing on everything it receives.
 * The title slot shows FormularioPreinstalacionTitulo for the initial report. The navigation-icon
 * slot hosts FormularioPreinstalacionAcciones with the initial and base reports, the onGuardar
 * callback and every MutableState holder of the form. Because it gets the holders rather than
 * their values, the actions can read the current field contents when they run.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.PuntoPreinstalacion

/** Barra superior del formulario, con el título y el botón de guardado. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FormularioPreinstalacionBarra(
    inicial: InformePreinstalacion,
    onGuardar: (InformePreinstalacion, String, Boolean) -> Unit,
    base: InformePreinstalacion,
    responsable: MutableState<String>,
    fecha: MutableState<String>,
    cliente: MutableState<String>,
    numeroVisitas: MutableState<String>,
    marca: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    estadoEquipo: MutableState<String>,
    objetivo: MutableState<String>,
    planteamiento: MutableState<String>,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    consideraciones: MutableState<String>,
    conclusiones: MutableState<String>,
    fichaModelo: MutableState<String>,
    firma: MutableState<String>,
    cargo: MutableState<String>,
    estado: MutableState<String>
) {
    // Zero window insets keep the bar from adding system-bar padding. The Acciones arguments are
    // positional and most share the type MutableState<String>, so their order must match that
    // function's parameters or fields would be silently swapped.
    CenterAlignedTopAppBar(
        windowInsets = WindowInsets(0.dp),
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.primary, titleContentColor = MaterialTheme.colorScheme.onPrimary, navigationIconContentColor = MaterialTheme.colorScheme.onPrimary),
        title = { FormularioPreinstalacionTitulo(inicial) },
        navigationIcon = { FormularioPreinstalacionAcciones(inicial, onGuardar, base, responsable, fecha, cliente, numeroVisitas, marca, modelo, serie, estadoEquipo, objetivo, planteamiento, puntos, consideraciones, conclusiones, fichaModelo, firma, cargo, estado) }
    )
}
