package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Toast en el hilo principal (tras un trabajo en segundo plano). */
internal suspend fun avisar(context: Context, texto: String) = withContext(Dispatchers.Main) {
    Toast.makeText(context, texto, Toast.LENGTH_SHORT).show()
}

/** Respaldo: exporta los datos a un archivo JSON y los restaura desde uno. */
@Composable
fun BackupScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { UserPreferences(context) }

    val exportar = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    context.contentResolver.openOutputStream(uri)?.use {
                        it.write(prefs.exportToJson().toByteArray(Charsets.UTF_8))
                    } != null
                } catch (e: Exception) { false }
            }
            avisar(context, if (ok) "Respaldo guardado" else "No se pudo guardar el respaldo")
        }
    }

    val importar = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    val texto = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    texto != null && prefs.importFromJson(texto)
                } catch (e: Exception) { false }
            }
            if (ok) AutoSync.trasGuardar(context)
            avisar(context, if (ok) "Respaldo restaurado" else "El archivo no es un respaldo válido")
        }
    }

    Scaffold(modifier = modifier, topBar = { BarraCuenta("Respaldo", onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Guarda una copia de tus datos (clientes, equipos, notas, preventivos, historial e informes) en un archivo, o restáurala desde uno.")
            Button(onClick = {
                val fecha = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
                exportar.launch("respaldo_$fecha.json")
            }, modifier = Modifier.fillMaxWidth()) { Text("Exportar respaldo") }
            OutlinedButton(onClick = { importar.launch(arrayOf("application/json", "text/plain", "*/*")) },
                modifier = Modifier.fillMaxWidth()) { Text("Importar respaldo") }
        }
    }
}
