/*
 * Builds the scrollable dashboard screen from state held by the caller. DashboardBody reads each
 * MutableState once, passes plain values to the private layout, and turns month and year edits
 * into lambdas that write back into those same states, so a selector change makes the screen
 * recompose with the new values. Module permission is checked through hasModule against
 * modulosPermitidos, and it decides whether the preventivos banner and the preventivos chart
 * appear. Service statistics and charts come from serviciosDelMes as the caller passes it, while
 * preventivos are filtered here by the selected month and year.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.R
import com.example.reporteservicio.data.Preventivo
import com.example.reporteservicio.data.ServicioRegistro

/** Cuerpo del dashboard a partir de los estados de DashboardScreen. */
@Composable
internal fun DashboardBody(
    onPreventivos: () -> Unit,
    serviciosDelMes: List<ServicioRegistro>,
    porAvisar: MutableState<List<Preventivo>>,
    modulosPermitidos: Set<String>,
    mes: MutableState<Int>,
    anio: MutableState<Int>,
    preventivos: MutableState<List<Preventivo>>,
) = DashboardPullToRefreshContent(
    onPreventivos, serviciosDelMes, porAvisar.value, { hasModule(modulosPermitidos, it) },
    mes.value, { mes.value = it }, anio.value, { anio.value = it }, preventivos.value
)

/**
 * Holds no state of its own: it only reads values, and it changes month or year only through
 * onMesChange and onAnioChange, so the caller's state stays the single source.
 */
@Composable private fun DashboardPullToRefreshContent(
    onPreventivos: () -> Unit,
    serviciosDelMes: List<ServicioRegistro>,
    porAvisar: List<Preventivo>,
    // Indica si un módulo está permitido para el usuario
    ver: (String) -> Boolean,
    mes: Int, onMesChange: (Int) -> Unit,
    anio: Int, onAnioChange: (Int) -> Unit,
    preventivos: List<Preventivo>
) {
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls along with it instead of staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Título — ambos módulos
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(40.dp)
            )
            Spacer(Modifier.width(10.dp))
            Text("Reporte de Servicio", style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }

        // Banner de preventivos por avisar — solo con acceso a preventivos
        if (porAvisar.isNotEmpty() && ver("preventivos")) {
            // Shown only when there is at least one preventivo to notify about and the user has
            // the preventivos module; tapping anywhere on the banner calls onPreventivos.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onPreventivos() },
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.tertiaryContainer
            ) {
                PorAvisarBanner(porAvisar)
            }
        }

        // Selector mes/año — ambos
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.primaryContainer) {
            // The selector gets the current values plus the write-back callbacks; a change updates
            // the caller's state, which recomposes this body and refilters the preventivos below
            // for the new month.
            MesAnioSelector(mes, onMesChange, anio, onAnioChange)
        }

        // Stats por grupo
        val grupoStats = Grupo.entries.associateWith { grupo ->
            serviciosDelMes.count { grupoDesdeLabel(it.categoria) == grupo }
        }
        // associateWith gives every Grupo entry a count, including zero, so the ?: 0 fallbacks
        // only satisfy the nullable map lookup. The first box is the plain list size, not the sum
        // of the three groups: with 5 services split 2, 1, 1 across the groups, the boxes read 5,
        // 2, 1, 1.
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Every box has weight 1f, so the four share the row width equally.
            StatBox("${serviciosDelMes.size}", "Servicios", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
            StatBox("${grupoStats[Grupo.PLANIFICADO] ?: 0}",   "Planificados",  COLOR_PLANIFICADO,  Modifier.weight(1f))
            StatBox("${grupoStats[Grupo.CORRECTIVO] ?: 0}",    "Correctivos",   COLOR_CORRECTIVO,   Modifier.weight(1f))
            StatBox("${grupoStats[Grupo.INFORMACION] ?: 0}",   "Información",   COLOR_INFORMACION,  Modifier.weight(1f))
        }

        // Preventivos del mes — solo si tiene acceso a preventivos
        if (ver("preventivos")) {
            // Only the selected month and year are kept; the chart card is still drawn when none
            // match.
            val ms = preventivos.filter { perteneceAlMes(it.fecha, mes, anio) }
            ChartCard("Preventivos del mes", Icons.Filled.EventAvailable) { PreventivosBarsContent(ms) }
        }

        // With no services, a single placeholder card replaces both the service-type chart and the
        // clients chart.
        if (serviciosDelMes.isEmpty()) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Text("Sin servicios registrados en este mes.",
                    modifier = Modifier.padding(24.dp), color = Color.Gray)
            }
        } else {
            ChartCard("Tipos de servicio", Icons.Filled.Build) {
                ServiciosBarsContent(serviciosDelMes)
            }
            // Services with a blank cliente are left out of the ranking; if every service is
            // blank, the clients card is omitted while the type chart still shows.
            val conCliente = serviciosDelMes.filter { it.cliente.isNotBlank() }
            if (conCliente.isNotEmpty()) {
                ChartCard("Clientes más visitados", Icons.Filled.Apartment) {
                    ClientesBarsContent(conCliente)
                }
            }
        }

        // Espacio extra al final
        Spacer(Modifier.height(64.dp))
    }
}
