/*
 * Builds the dashboard screen from state the caller creates and owns: a top app bar, a
 * pull-to-refresh area with the dashboard body, and a floating action button for new requests. The
 * class only stores its constructor arguments, and `invoke` draws them, so every recomposition
 * reads the current values of the `MutableState` holders. The same `porAvisar` and `preventivos`
 * holders go both to the refresh action and to the body, and `refrescando` drives the refresh
 * indicator. The button is drawn only when `hasModule` accepts the "solicitud" module for
 * `modulosPermitidos`.
 */
package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.Preventivo
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.UserPreferences
import kotlinx.coroutines.CoroutineScope

/** Contenido interno del dashboard: TopAppBar + PullToRefreshBox + FAB de solicitud. */
internal class DashboardScreenContent(
    private val modifier: Modifier,
    private val onNuevaSolicitud: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val prefs: UserPreferences,
    private val drawerState: DrawerState,
    private val refrescando: MutableState<Boolean>,
    private val historial: MutableState<List<ServicioRegistro>>,
    private val preventivos: MutableState<List<Preventivo>>,
    private val porAvisar: MutableState<List<Preventivo>>,
    private val onPreventivos: () -> Unit,
    private val serviciosDelMes: List<ServicioRegistro>,
    private val modulosPermitidos: Set<String>,
    private val mes: MutableState<Int>,
    private val anio: MutableState<Int>,
) {

    /**
     * Draws the content; the caller passes `{ DashboardScreenContent(...)() }` wherever content is
     * expected.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Box contenedor: la columna ocupa el fondo y el FAB se superpone abajo a la derecha.
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The column stacks the app bar above the refresh area and fills only the width. The
            // button is drawn after the column inside the same Box, so it sits on top of the
            // scrolling content.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
        // Zero window insets mean the bar adds no system-bar padding of its own, so its position
        // depends on the `modifier` the caller passes. The navigation icon gets the shared `scope`
        // and `drawerState`, so the drawer it acts on is the one the caller owns.
        CenterAlignedTopAppBar(
            title = { Text("Control del Equipo") },
            windowInsets = WindowInsets(0.dp),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            navigationIcon = {
                DashboardNavigationIcon(scope = scope, drawerState = drawerState)
            },
        )
        // Keyed only on `scope`, `context` and `prefs`, so the same refresh action is reused
        // across recompositions until one of those three changes. A new set of state holders
        // passed with the same three keys keeps the earlier action.
        val onRefresh = remember(scope, context, prefs) {
            // Gets the same `refrescando`, `historial`, `preventivos` and `porAvisar` holders that
            // this screen reads, so the action acts on exactly the state the caller owns.
            DashboardRefresh(
                scope = scope, refrescando = refrescando, context = context,
                prefs = prefs, historial = historial, preventivos = preventivos,
                porAvisar = porAvisar,
            )
        }
        // Reading `refrescando.value` here recomposes this box whenever the flag changes, and the
        // indicator shows while it is true. `fillMaxSize` inside the column takes the height left
        // below the app bar.
        PullToRefreshBox(
            isRefreshing = refrescando.value,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Todo el contenido del dashboard dentro del área que arrastra.
            DashboardBody(
                onPreventivos = onPreventivos,
                serviciosDelMes = serviciosDelMes,
                porAvisar = porAvisar,
                modulosPermitidos = modulosPermitidos,
                mes = mes,
                anio = anio,
                preventivos = preventivos,
            )
        }
            }  // /Column
            // FAB atado al Box contenedor.
            if (hasModule(modulosPermitidos, "solicitud")) {
                // Acción principal: iniciar una solicitud nueva. Solo si tiene el módulo solicitud.
                ExtendedFloatingActionButton(
                    onClick = onNuevaSolicitud,
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text("Asignar solicitud") },
                    // align viene del BoxScope del contenedor.
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                )
            }
        }  // /Box
    }
}
