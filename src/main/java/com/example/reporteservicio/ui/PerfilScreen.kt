/*
 * Shows the technician's profile, read from UserPreferences and SyncPrefs, and offers two actions,
 * each behind a dialog controlled by a boolean state flag. Both the password change and the logout
 * run SyncManager calls in the screen's coroutine scope and check ok and error on the result. A
 * successful change closes its dialog with a notice, while a successful logout passes control to
 * onSesionCerrada. Failures are shown inside the dialog or as a notice.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import kotlinx.coroutines.launch

/** Perfil del técnico: datos de la sesión, cambio de clave y cierre de sesión. */
@Composable
fun PerfilScreen(modifier: Modifier = Modifier, onBack: () -> Unit, onSesionCerrada: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preference wrappers are created once and reused across recompositions.
    val prefs = remember { UserPreferences(context) }
    val syncPrefs = remember { SyncPrefs(context) }
    val cambiando = remember { mutableStateOf(false) }
    val confirmarSalida = remember { mutableStateOf(false) }
    // ultimaSyncVisible.value is read and then discarded; the text shown always comes from
    // syncPrefs.ultimaSync, so the read only ties this composition to SyncManager's value.
    val ultimaSync = SyncManager.ultimaSyncVisible.value.let { syncPrefs.ultimaSync }

    Scaffold(modifier = modifier, topBar = { BarraCuenta("Mi perfil", onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Null or blank values show a dash.
                    DatoPerfil("Nombre", (prefs.name ?: "").ifBlank { "—" })
                    DatoPerfil("Rol", (prefs.role ?: "").ifBlank { "—" })
                    DatoPerfil("Correo", syncPrefs.email.ifBlank { "—" })
                    DatoPerfil("Servidor", syncPrefs.serverUrl.ifBlank { "—" })
                    DatoPerfil("Módulos", syncPrefs.modulosPermitidos()?.joinToString(", ") ?: "Todos")
                    // A blank value means no sync has been recorded and is shown as Nunca.
                    DatoPerfil("Última sincronización", ultimaSync.ifBlank { "Nunca" })
                }
            }
            // Enabled only while SyncPrefs reports a logged-in session; the logout button has no
            // such condition.
            Button(onClick = { cambiando.value = true }, enabled = syncPrefs.isLoggedIn,
                modifier = Modifier.fillMaxWidth()) { Text("Cambiar contraseña") }
            OutlinedButton(onClick = { confirmarSalida.value = true },
                modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
        }
    }

    if (cambiando.value) {
        // These states are remembered inside the if, so they leave the composition when the dialog
        // closes, and the fields start empty each time it reopens.
        val actual = remember { mutableStateOf("") }
        val nueva = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val enviando = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!enviando.value) cambiando.value = false },
            title = { Text("Cambiar contraseña") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(actual.value, { actual.value = it }, label = { Text("Contraseña actual") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(nueva.value, { nueva.value = it }, label = { Text("Contraseña nueva") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !enviando.value && actual.value.isNotEmpty() && nueva.value.isNotEmpty(),
                    onClick = {
                        enviando.value = true
                        scope.launch {
                            // The field values are read when Guardar is pressed; while the call
                            // runs, enviando keeps both buttons disabled.
                            val r = SyncManager.cambiarClave(context, actual.value, nueva.value)
                            // Reset before branching so that a failure enables Guardar again for
                            // another try.
                            enviando.value = false
                            // On failure the dialog stays open and shows r.error below the fields.
                            if (r.ok) {
                                avisar(context, "Contraseña cambiada")
                                cambiando.value = false
                            } else error.value = r.error
                        }
                    }
                ) { Text("Guardar") }
            },
            dismissButton = {
                TextButton(onClick = { cambiando.value = false }, enabled = !enviando.value) { Text("Cancelar") }
            }
        )
    }

    if (confirmarSalida.value) {
        AlertDialog(
            onDismissRequest = { confirmarSalida.value = false },
            title = { Text("¿Cerrar sesión?") },
            text = { Text("¿Cerrar la sesión en este teléfono? Los datos guardados se envían al servidor y luego se borran del teléfono.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmarSalida.value = false
                    scope.launch {
                        // The confirmation dialog is already closed when the call starts. On
                        // failure the user stays on this screen and avisar shows the error, or an
                        // empty string if none came back.
                        val r = SyncManager.logout(context)
                        if (r.ok) onSesionCerrada() else avisar(context, r.error ?: "")
                    }
                }) { Text("Salir") }
            },
            dismissButton = { TextButton(onClick = { confirmarSalida.value = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * Shows a label in the theme's muted color above its value in bold.
 */
@Composable
private fun DatoPerfil(etiqueta: String, valor: String) {
    Column {
        Text(etiqueta, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valor, fontWeight = FontWeight.Bold)
    }
}
