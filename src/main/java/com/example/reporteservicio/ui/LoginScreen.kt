/*
 * Sign-in screen that collects a server URL, an email and a password, then runs a network sequence
 * before handing control to the caller. The URL and email are prefilled from SyncPrefs, and the
 * password always starts empty. All form and progress state lives in remembered Compose states
 * that this function alone reads and writes. Tapping the button calls entrar, which checks the
 * email, logs in, syncs and then calls onLoggedIn. The first failing step stores a message in
 * error and stops the sequence.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.R
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.net.SyncManager
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Inicio de sesión: servidor, correo y clave. Comprueba el correo, entra,
 * hace un primer sync y pasa al dashboard.
 */
@Composable
fun LoginScreen(modifier: Modifier = Modifier, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val syncPrefs = remember { SyncPrefs(context) }
    // A blank saved URL, such as on first use, falls back to SyncPrefs.URL_POR_DEFECTO. Because of
    // remember, the preferences are read only on the first composition.
    val url = remember { mutableStateOf(syncPrefs.serverUrl.ifBlank { SyncPrefs.URL_POR_DEFECTO }) }
    val email = remember { mutableStateOf(syncPrefs.email) }
    val clave = remember { mutableStateOf("") }
    val cargando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Each call starts a new coroutine in the composition's scope. Repeated taps are blocked only
    // because the button is swapped for a spinner while cargando is true.
    fun entrar() = scope.launch {
        cargando.value = true
        // Clearing the old message first means a retry does not keep showing the previous
        // attempt's error.
        error.value = null
        try {
            // Primero el correo: el servidor dice si lo conoce.
            val verificado = SyncManager.verificarCorreo(context, url.value, email.value)
            if (!verificado.ok) {
                error.value = verificado.mensaje ?: "El servidor no reconoce este correo."
                // This exits only the coroutine, and the finally block still runs, so the form
                // comes back.
                return@launch
            }
            val r = SyncManager.login(context, url.value, email.value, clave.value)
            if (!r.ok) {
                error.value = r.error
                return@launch
            }
            // Primer sync: trae los datos del técnico (si falla, se reintenta luego).
            SyncManager.sync(context)
            onLoggedIn()
        } catch (e: IOException) {
            error.value = e.message
        } finally {
            // This runs after success, an early return or a caught exception, so the button always
            // replaces the spinner again.
            cargando.value = false
        }
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.ic_logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Text("Reporte de Servicio", style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("Inicia sesión con tu cuenta de técnico", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = url.value, onValueChange = { url.value = it },
            label = { Text("Servidor") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("Correo") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = clave.value, onValueChange = { clave.value = it },
            label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // A null error shows nothing; otherwise the message appears between the fields and the
        // button.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (cargando.value) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = { entrar() },
                enabled = url.value.isNotBlank() && email.value.isNotBlank() && clave.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Iniciar sesión") }
        }
    }
}
