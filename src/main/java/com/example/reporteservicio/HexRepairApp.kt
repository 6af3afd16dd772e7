package com.example.reporteservicio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import com.example.reporteservicio.ui.ArandaScreen
import com.example.reporteservicio.ui.BackupScreen
import com.example.reporteservicio.ui.ChecklistScreen
import com.example.reporteservicio.ui.DashboardScreen
import com.example.reporteservicio.ui.DesinstalacionesScreen
import com.example.reporteservicio.ui.HistorialScreen
import com.example.reporteservicio.ui.InformesInstalacionScreen
import com.example.reporteservicio.ui.InformesPreinstalacionScreen
import com.example.reporteservicio.ui.LoginScreen
import com.example.reporteservicio.ui.MainScreen
import com.example.reporteservicio.ui.ManageClientsScreen
import com.example.reporteservicio.ui.MovimientosPerifericosScreen
import com.example.reporteservicio.ui.NotasScreen
import com.example.reporteservicio.ui.PerfilScreen
import com.example.reporteservicio.ui.PreventivosScreen
import com.example.reporteservicio.ui.SyncScreen
import com.example.reporteservicio.ui.isModuleAllowed

/** Todos los módulos: se usan cuando el servidor nunca envió la lista. */
val TODOS_LOS_MODULOS: Set<String> = setOf(
    "solicitud", "historial", "preventivos", "checklists", "desinstalaciones",
    "informes_instalacion", "informes_preinstalacion", "movimientos_perifericos",
    "clientes", "claves", "aranda", "respaldo"
)

/** Módulo que habilita cada pantalla (null: siempre disponible). */
private fun moduloDe(screen: Screen): String? = when (screen) {
    Screen.MAIN -> "solicitud"
    Screen.HISTORIAL -> "historial"
    Screen.PREVENTIVOS -> "preventivos"
    Screen.CHECKLISTS -> "checklists"
    Screen.DESINSTALACIONES -> "desinstalaciones"
    Screen.INFORMES_INSTALACION -> "informes_instalacion"
    Screen.INFORMES_PREINSTALACION -> "informes_preinstalacion"
    Screen.MOVIMIENTOS_PERIFERICOS -> "movimientos_perifericos"
    Screen.MANAGE -> "clientes"
    Screen.NOTAS -> "claves"
    Screen.ARANDA -> "aranda"
    Screen.BACKUP -> "respaldo"
    Screen.LOGIN, Screen.DASHBOARD, Screen.SYNC, Screen.PERFIL -> null
}

/** Raíz de la app: guarda la pantalla actual y la muestra. */
@Composable
fun HexRepairApp() {
    val context = LocalContext.current
    val syncPrefs = remember { SyncPrefs(context) }
    var screen by rememberSaveable {
        mutableStateOf(if (syncPrefs.isLoggedIn) Screen.DASHBOARD else Screen.LOGIN)
    }
    // Los módulos cambian al iniciar sesión y tras cada sync.
    val ultimaSync = SyncManager.ultimaSyncVisible.value
    val modulos = remember(screen, ultimaSync) { syncPrefs.modulosPermitidos() ?: TODOS_LOS_MODULOS }
    val volver: () -> Unit = { screen = Screen.DASHBOARD }

    // Una pantalla cuyo módulo ya no está permitido vuelve al inicio.
    val modulo = moduloDe(screen)
    LaunchedEffect(screen, modulos) {
        if (modulo != null && !isModuleAllowed(modulos, modulo)) screen = Screen.DASHBOARD
    }

    // Antes del contenido, para que los BackHandler de cada pantalla tengan prioridad.
    BackHandler(enabled = screen != Screen.DASHBOARD && screen != Screen.LOGIN) { volver() }

    Scaffold { inner ->
        val modifier = Modifier.padding(inner)
        when (screen) {
            Screen.LOGIN -> LoginScreen(modifier = modifier, onLoggedIn = { screen = Screen.DASHBOARD })
            Screen.DASHBOARD -> DashboardScreen(
                modifier = modifier,
                modulosPermitidos = modulos,
                onNuevaSolicitud = { screen = Screen.MAIN },
                onHistorial = { screen = Screen.HISTORIAL },
                onPreventivos = { screen = Screen.PREVENTIVOS },
                onChecklists = { screen = Screen.CHECKLISTS },
                onDesinstalaciones = { screen = Screen.DESINSTALACIONES },
                onInformesInstalacion = { screen = Screen.INFORMES_INSTALACION },
                onInformesPreinstalacion = { screen = Screen.INFORMES_PREINSTALACION },
                onMovimientosPerifericos = { screen = Screen.MOVIMIENTOS_PERIFERICOS },
                onManageClients = { screen = Screen.MANAGE },
                onNotas = { screen = Screen.NOTAS },
                onAranda = { screen = Screen.ARANDA },
                onBackup = { screen = Screen.BACKUP },
                onPerfil = { screen = Screen.PERFIL },
                onSync = { screen = Screen.SYNC },
            )
            Screen.MAIN -> MainScreen(modifier = modifier, onBack = volver)
            Screen.HISTORIAL -> HistorialScreen(modifier = modifier, onBack = volver)
            Screen.PREVENTIVOS -> PreventivosScreen(modifier = modifier, onBack = volver)
            Screen.CHECKLISTS -> {
                val prefs = remember { UserPreferences(context) }
                ChecklistScreen(
                    modifier = modifier,
                    userName = prefs.name ?: "",
                    userRole = prefs.role ?: "",
                    onBack = volver
                )
            }
            Screen.DESINSTALACIONES -> DesinstalacionesScreen(modifier = modifier, onBack = volver)
            Screen.INFORMES_INSTALACION -> InformesInstalacionScreen(modifier = modifier, onBack = volver)
            Screen.INFORMES_PREINSTALACION -> InformesPreinstalacionScreen(modifier = modifier, onBack = volver)
            Screen.MOVIMIENTOS_PERIFERICOS -> MovimientosPerifericosScreen(modifier = modifier, onBack = volver)
            Screen.MANAGE -> ManageClientsScreen(modifier = modifier, onBack = volver)
            Screen.NOTAS -> NotasScreen(modifier = modifier, onBack = volver)
            Screen.ARANDA -> ArandaScreen(modifier = modifier, onBack = volver)
            Screen.BACKUP -> BackupScreen(modifier = modifier, onBack = volver)
            Screen.SYNC -> SyncScreen(modifier = modifier, onBack = volver, onIrALogin = { screen = Screen.LOGIN })
            Screen.PERFIL -> PerfilScreen(modifier = modifier, onBack = volver, onSesionCerrada = { screen = Screen.LOGIN })
        }
    }
}
