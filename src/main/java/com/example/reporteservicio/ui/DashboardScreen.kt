package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.reporteservicio.data.Preventivo
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.SyncManager
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- Utilidades de fecha compartidas -------------------------------

private val NOMBRES_MESES = listOf(
    "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
    "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
)

/** Nombre del mes (0-based) con su año, p. ej. "Enero 2025". */
fun nombreDelMes(mes: Int, anio: Int): String = "${NOMBRES_MESES[mes]} $anio"

/** "dd/MM/yyyy" → millis (medianoche local); null si no se puede leer. */
fun parseFecha(fecha: String): Long? = UserPreferences.parseFechaLocal(fecha)

/** La fecha "dd/MM/yyyy" cae en el mes (0-based) y año dados. */
fun perteneceAlMes(fecha: String, mes: Int, anio: Int): Boolean {
    val ms = parseFecha(fecha) ?: return false
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    return cal.get(Calendar.MONTH) == mes && cal.get(Calendar.YEAR) == anio
}

// --- Módulos -------------------------------------------------------

/** El módulo está en la lista permitida (coincidencia exacta). */
fun isModuleAllowed(modulos: Set<String>, modulo: String): Boolean = modulo in modulos

/** Mismo chequeo que isModuleAllowed (lo usa el botón del dashboard). */
fun hasModule(modulos: Set<String>, modulo: String): Boolean = isModuleAllowed(modulos, modulo)

// --- Gráficos ------------------------------------------------------

/** Cuenta los valores iguales y devuelve los 5 más frecuentes, de mayor a menor. */
fun topConteos(valores: List<String>): List<Pair<String, Int>> =
    valores.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }.take(5)

/** Fila de barra: etiqueta, barra proporcional y el valor. */
@Composable
fun BarRow(etiqueta: String, valor: Int, fraccion: Float, color: Color) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            etiqueta, modifier = Modifier.weight(0.4f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Box(
            Modifier.weight(0.5f).height(14.dp).clip(RoundedCornerShape(7.dp))
                .background(color.copy(alpha = 0.15f))
        ) {
            Box(
                Modifier.fillMaxWidth(fraccion.coerceIn(0f, 1f)).fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp)).background(color)
            )
        }
        Text(
            "$valor", modifier = Modifier.weight(0.1f),
            textAlign = TextAlign.End, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Tarjeta con título e icono para un gráfico. */
@Composable
fun ChartCard(titulo: String, icono: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icono, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** Caja de estadística: valor grande y etiqueta. */
@Composable
fun StatBox(valor: String, etiqueta: String, color: Color, modifier: Modifier) {
    ElevatedCard(modifier) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(valor, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = color)
            // La letra se achica hasta que la etiqueta entera cabe en la caja.
            val tamano = remember(etiqueta) { mutableStateOf(11.sp) }
            Text(etiqueta, style = MaterialTheme.typography.labelSmall, fontSize = tamano.value, maxLines = 1,
                overflow = TextOverflow.Ellipsis, onTextLayout = { if (it.hasVisualOverflow) tamano.value *= 0.9f })
        }
    }
}

/** ◀ Mes Año ▶; el mes es 0-based y al pasar de 11 a 0 (o al revés) cambia el año. */
@Composable
fun MesAnioSelector(mes: Int, onMesChange: (Int) -> Unit, anio: Int, onAnioChange: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = {
            if (mes == 0) { onMesChange(11); onAnioChange(anio - 1) } else onMesChange(mes - 1)
        }) { Text("◀", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer) }
        Text(
            nombreDelMes(mes, anio),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        IconButton(onClick = {
            if (mes == 11) { onMesChange(0); onAnioChange(anio + 1) } else onMesChange(mes + 1)
        }) { Text("▶", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer) }
    }
}

/** Aviso de preventivos por avisar (los primeros tres, y cuántos más). */
@Composable
fun PorAvisarBanner(porAvisar: List<Preventivo>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.Notifications, contentDescription = null,
            tint = MaterialTheme.colorScheme.onTertiaryContainer)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (porAvisar.size == 1) "1 preventivo por avisar" else "${porAvisar.size} preventivos por avisar",
                fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onTertiaryContainer
            )
            porAvisar.take(3).forEach {
                Text("${it.cliente} · ${it.modelo} · ${it.fecha}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (porAvisar.size > 3) {
                Text("y ${porAvisar.size - 3} más…", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer)
            }
        }
    }
}

// --- Menú lateral --------------------------------------------------

/** Cierra el menú y navega. */
fun handleDrawerItemClick(scope: CoroutineScope, drawerState: DrawerState, onClick: () -> Unit) {
    scope.launch { drawerState.close() }
    onClick()
}

/** Botón de hamburguesa que abre el menú lateral. */
@Composable
fun DashboardNavigationIcon(scope: CoroutineScope, drawerState: DrawerState) {
    IconButton(onClick = { scope.launch { drawerState.open() } }) {
        Icon(Icons.Filled.Menu, contentDescription = "Menú")
    }
}

/** Acción de "arrastrar para refrescar": sincroniza (si hay sesión) y recarga las listas. */
fun DashboardRefresh(
    scope: CoroutineScope,
    refrescando: MutableState<Boolean>,
    context: Context,
    prefs: UserPreferences,
    historial: MutableState<List<ServicioRegistro>>,
    preventivos: MutableState<List<Preventivo>>,
    porAvisar: MutableState<List<Preventivo>>,
): () -> Unit = {
    refrescando.value = true
    scope.launch {
        try {
            if (SyncPrefs(context).isLoggedIn) SyncManager.sync(context)
            historial.value = prefs.getHistorial()
            preventivos.value = prefs.getPreventivos()
            porAvisar.value = prefs.getPreventivosPorAvisar()
        } finally {
            refrescando.value = false
        }
    }
}

// --- Pantalla ------------------------------------------------------

/** Pantalla principal: menú lateral + resumen del mes. */
@Composable
fun DashboardScreen(
    modifier: Modifier = Modifier,
    modulosPermitidos: Set<String>,
    onNuevaSolicitud: () -> Unit,
    onHistorial: () -> Unit,
    onPreventivos: () -> Unit,
    onChecklists: () -> Unit,
    onDesinstalaciones: () -> Unit,
    onInformesInstalacion: () -> Unit,
    onInformesPreinstalacion: () -> Unit,
    onMovimientosPerifericos: () -> Unit,
    onManageClients: () -> Unit,
    onNotas: () -> Unit,
    onAranda: () -> Unit,
    onBackup: () -> Unit,
    onPerfil: () -> Unit,
    onSync: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { UserPreferences(context) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val historial = remember { mutableStateOf(prefs.getHistorial()) }
    val preventivos = remember { mutableStateOf(prefs.getPreventivos()) }
    val porAvisar = remember { mutableStateOf(prefs.getPreventivosPorAvisar()) }
    val refrescando = remember { mutableStateOf(false) }
    val hoy = remember { Calendar.getInstance() }
    val mes = remember { mutableStateOf(hoy.get(Calendar.MONTH)) }
    val anio = remember { mutableStateOf(hoy.get(Calendar.YEAR)) }

    fun recargar() {
        historial.value = prefs.getHistorial()
        preventivos.value = prefs.getPreventivos()
        porAvisar.value = prefs.getPreventivosPorAvisar()
    }

    // Un sync puede haber reescrito los datos.
    val ultimaSync = SyncManager.ultimaSyncVisible.value
    LaunchedEffect(ultimaSync) { recargar() }

    // Al volver al frente: sync automático (si toca) y recarga.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                AutoSync.alVolverAlFrente(context)
                recargar()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        QuitarObservadorAlDesechar(lifecycleOwner, observer)
    }

    val serviciosDelMes = historial.value.filter { perteneceAlMes(it.fecha, mes.value, anio.value) }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                DashboardDrawerContent(
                    scope = scope, drawerState = drawerState,
                    onPerfil = onPerfil, onSync = onSync, prefs = prefs,
                    onNuevaSolicitud = onNuevaSolicitud, onHistorial = onHistorial,
                    onPreventivos = onPreventivos, onChecklists = onChecklists,
                    onDesinstalaciones = onDesinstalaciones,
                    onInformesInstalacion = onInformesInstalacion,
                    onInformesPreinstalacion = onInformesPreinstalacion,
                    onMovimientosPerifericos = onMovimientosPerifericos,
                    onManageClients = onManageClients, onNotas = onNotas,
                    onAranda = onAranda, onBackup = onBackup,
                    modulosPermitidos = modulosPermitidos,
                )
            }
        },
    ) {
        DashboardScreenContent(
            modifier = modifier, onNuevaSolicitud = onNuevaSolicitud, scope = scope,
            context = context, prefs = prefs, drawerState = drawerState,
            refrescando = refrescando, historial = historial, preventivos = preventivos,
            porAvisar = porAvisar, onPreventivos = onPreventivos,
            serviciosDelMes = serviciosDelMes, modulosPermitidos = modulosPermitidos,
            mes = mes, anio = anio,
        )()
    }
}
