/*
 * Lists the stored service requests newest first and lets the user open one in an editable detail
 * dialog or delete it after confirmation. HistorialScreen owns the loaded list and two selection
 * holders, detalle and borrarIdx. The cards only report clicks, and each dialog drawn after the
 * Scaffold stays visible while its holder is non-null. A delete goes through prefs.removeServicio,
 * the list is replaced with its return value, and AutoSync.trasGuardar runs afterwards. The detail
 * dialog works on local copies of the request that are never written back.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.SyncManager

/**
 * Historial de solicitudes, la más reciente primero. Cada entrada guarda su índice en el
 * almacenamiento (getHistorial es de la más antigua a la más nueva), que es el que usa removeServicio.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistorialScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one UserPreferences for the composition instead of creating one on every
    // recomposition.
    val prefs = remember { UserPreferences(context) }
    // Loaded on first composition; after that the list changes only through the sync effect below
    // and through a confirmed delete.
    val historial = remember { mutableStateOf(prefs.getHistorial()) }
    // Un sync puede reescribir el historial: se recarga cuando cambia.
    LaunchedEffect(SyncManager.ultimaSyncVisible.value) { historial.value = prefs.getHistorial() }
    val userName = prefs.name.orEmpty()
    val userRole = prefs.role.orEmpty()
    // Each request is paired with its storage position before the order is reversed, so the screen
    // order changes but the index does not. With three stored requests a, b and c the list reads
    // (2,c), (1,b), (0,a). asReversed returns a reversed view of the mapped list.
    val entradas = historial.value.mapIndexed { i, r -> i to r }.asReversed()
    val detalle = remember { mutableStateOf<ServicioRegistro?>(null) }
    // Storage index of the request waiting for delete confirmation; null means no dialog is shown.
    val borrarIdx = remember { mutableStateOf<Int?>(null) }

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Historial de solicitudes") },
                navigationIcon = { NotasScreenBackIcon(onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                windowInsets = WindowInsets(left = 0.dp),
            )
        }
    ) { padding ->
        if (entradas.isEmpty()) {
            // There is no else branch, so the LazyColumn below is composed in every case and
            // simply has no items.
            Text("Aún no hay solicitudes", modifier = Modifier.padding(padding).padding(16.dp))
        }
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The key is the storage index, which is unique within the list. Each pair is
            // destructured into index and registro.
            items(entradas, key = { it.first }) { (index, registro) ->
                HistorialCard(
                    registro = registro,
                    onClick = { detalle.value = registro },
                    onDelete = { borrarIdx.value = index }
                )
            }
        }
    }

    // Shown while a request is selected. Dismissing clears detalle, which removes the dialog on
    // the next recomposition.
    detalle.value?.let { registro ->
        DetalleSolicitudDialog(registro, userName, userRole, onDismiss = { detalle.value = null })
    }
    // On confirm, the list is replaced with whatever removeServicio returns, so the screen shows
    // the stored result instead of removing the entry locally. AutoSync then runs, and clearing
    // borrarIdx closes the dialog.
    borrarIdx.value?.let { index ->
        AlertDialog(
            onDismissRequest = { borrarIdx.value = null },
            title = { Text("Eliminar solicitud") },
            text = { Text("¿Eliminar esta solicitud del historial?") },
            confirmButton = {
                TextButton(onClick = {
                    historial.value = prefs.removeServicio(index)
                    AutoSync.trasGuardar(context)
                    borrarIdx.value = null
                }) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { borrarIdx.value = null }) { Text("Cancelar") } }
        )
    }
}

/** Tarjeta de una solicitud: categoría y servicio coloreados, cliente, equipo y fecha. */
@Composable
private fun HistorialCard(registro: ServicioRegistro, onClick: () -> Unit, onDelete: () -> Unit) {
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clickable(onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column whatever row width the delete icon leaves.
            Column(modifier = Modifier.weight(1f)) {
                // The same category label is built here and as the title of the detail dialog.
                DetalleSolicitudCategoriaLabel(registro)()
                // A blank client shows a placeholder instead of an empty line.
                Text(
                    registro.cliente.ifBlank { "(sin cliente)" },
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
                // Only non-blank parts are joined. Model X1 with a blank serial gives X1, and when
                // both are blank the text is empty.
                Text(
                    listOf(registro.modelo, registro.serie).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
                Text(
                    "${registro.fecha} ${registro.hora}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
            }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Eliminar solicitud") }
        }
    }
}

/**
 * Detalle de una solicitud: los campos se pueden retocar antes de copiar o reenviar (el mensaje se
 * arma con estos estados); no se guardan.
 */
@Composable
private fun DetalleSolicitudDialog(
    registro: ServicioRegistro,
    userName: String,
    userRole: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed by registro, so opening a different request reseeds the editable copies. While the
    // same request stays open, edits survive recomposition.
    val cliente = remember(registro) { mutableStateOf(registro.cliente) }
    val modelo = remember(registro) { mutableStateOf(registro.modelo) }
    val serie = remember(registro) { mutableStateOf(registro.serie) }
    val descripcion = remember(registro) { mutableStateOf(registro.descripcion) }
    val fecha = remember(registro) { mutableStateOf(registro.fecha) }
    val hora = remember(registro) { mutableStateOf(registro.hora) }
    val menuEnviar = remember(registro) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DetalleSolicitudCategoriaLabel(registro)() },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The visit type is shown read-only; it is not one of the editable copies.
                Text("Visita: ${registro.tipoVisita}", style = MaterialTheme.typography.bodySmall)
                CampoDetalle("Cliente", cliente)
                CampoDetalle("Modelo", modelo)
                CampoDetalle("Serie", serie)
                CampoDetalle("Descripción", descripcion)
                CampoDetalle("Fecha", fecha)
                CampoDetalle("Hora", hora)
            }
        },
        confirmButton = {
            DetalleSolicitudDialogContent(
                context, registro, userName, userRole, cliente, modelo, serie, descripcion, fecha, hora, menuEnviar
            )()
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}

@Composable
private fun CampoDetalle(label: String, estado: MutableState<String>) {
    // Every keystroke goes straight into the given holder, so the caller's state is the only
    // source of the field's value.
    OutlinedTextField(
        value = estado.value,
        onValueChange = { estado.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth()
    )
}
