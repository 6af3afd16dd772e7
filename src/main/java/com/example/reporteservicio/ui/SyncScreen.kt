/*
 * Shows the manual sync screen and the top bar shared by the account screens. The screen reads the
 * session and last sync time from SyncPrefs. It subscribes to SyncManager.ultimaSyncVisible so it
 * redraws once a sync ends. Tapping the button runs SyncManager.sync in a coroutine tied to the
 * composition. Two remembered states, sincronizando and resultado, choose what is shown: the
 * button or a spinner, then a summary or an error.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.net.ResultadoSync
import com.example.reporteservicio.net.SyncManager
import kotlinx.coroutines.launch

/** Barra superior de las pantallas de cuenta (sync, perfil, respaldo). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BarraCuenta(titulo: String, onBack: () -> Unit) {
    // Zero window insets mean the bar adds no status-bar padding of its own, so it sits flush at
    // the top of the space the Scaffold gives it.
    CenterAlignedTopAppBar(
        title = { Text(titulo) },
        navigationIcon = { IconButton(onClick = onBack) { Text("◄") } },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
        ),
        windowInsets = WindowInsets(0.dp),
    )
}

/** Sincronización manual con el servidor. */
@Composable
fun SyncScreen(modifier: Modifier = Modifier, onBack: () -> Unit, onIrALogin: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to the composition, so a sync still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // SyncPrefs is built once per composition rather than on every recomposition.
    val syncPrefs = remember { SyncPrefs(context) }
    // Flags a sync in progress; set before the launch and cleared after, it swaps the button for
    // the spinner.
    val sincronizando = remember { mutableStateOf(false) }
    // Holds the last result; null means nothing to show, both before the first tap and while a new
    // sync runs.
    val resultado = remember { mutableStateOf<ResultadoSync?>(null) }
    // Se relee tras cada sync.
    val ultimaSync = SyncManager.ultimaSyncVisible.value.let { syncPrefs.ultimaSync }
    // Read straight from prefs on each recomposition; it is not state-backed, so it only refreshes
    // when something else recomposes the screen.
    val conSesion = syncPrefs.isLoggedIn

    Scaffold(modifier = modifier, topBar = { BarraCuenta("Sincronizar", onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Última sincronización", style = MaterialTheme.typography.labelMedium)
                    // An empty or whitespace-only timestamp shows as "Nunca".
                    Text(ultimaSync.ifBlank { "Nunca" }, fontWeight = FontWeight.Bold)
                    Text("Sesión", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 8.dp))
                    Text(if (conSesion) syncPrefs.email else "Sin sesión iniciada", fontWeight = FontWeight.Bold)
                }
            }
            // Having no session takes precedence over everything else: the spinner and the sync
            // button only appear once logged in.
            if (!conSesion) {
                Text("Inicia sesión para sincronizar tus datos con el servidor.")
                Button(onClick = onIrALogin, modifier = Modifier.fillMaxWidth()) { Text("Iniciar sesión") }
            } else if (sincronizando.value) {
                CircularProgressIndicator()
            } else {
                Button(
                    onClick = {
                        sincronizando.value = true
                        resultado.value = null
                        scope.launch {
                            // The result is stored before the flag is cleared, so the summary and
                            // the returning button appear in the same recomposition.
                            resultado.value = SyncManager.sync(context)
                            sincronizando.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Sincronizar ahora") }
            }
            // The result stays on screen under the button until the next tap clears it.
            resultado.value?.let { r ->
                if (r.ok) {
                    Text("Sincronización completada", fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary)
                    // A null resumen prints nothing. Each entry prints as key and count, so an
                    // entry desinstalaciones to 2 shows "desinstalaciones: 2".
                    r.resumen.orEmpty().forEach { (clave, n) -> Text("$clave: $n") }
                } else {
                    // Falls back to a generic message when the failed result carries no error
                    // text.
                    Text(r.error ?: "No se pudo sincronizar", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
