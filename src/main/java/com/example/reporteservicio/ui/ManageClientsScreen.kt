/*
 * Lists saved clients and their equipment and lets the user rename or delete a client, or edit or
 * delete one unit (model plus serial). Clients and equipment are read from UserPreferences, and
 * the read is keyed on a refresh counter; a search term then narrows the clients shown. Card
 * buttons put their target into one of four nullable state slots, and a non-null slot opens its
 * dialog. Each confirm writes to prefs, calls AutoSync.trasGuardar, bumps the counter so both
 * lists are read again, and clears the slot. equiposDe does the case-insensitive lookup of a
 * client's equipment for both the search filter and the cards.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync

/**
 * Pantalla "Administrar clientes": centro para renombrar y eliminar tanto
 * clientes completos como equipos individuales (modelo + serie).
 *
 * Solo se muestran coincidencias al buscar por nombre de cliente, modelo
 * o número de serie.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageClientsScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    // Created once per composition, so every dialog callback below writes through the same
    // UserPreferences instance.
    val prefs = remember { UserPreferences(context) }
    // Serves only as a key: each increment after a write makes the two remember blocks below read
    // fresh data from prefs, so the list reflects the change.
    var refresh by remember { mutableIntStateOf(0) }
    val clientes = remember(refresh) { prefs.getClientes() }
    val equipos = remember(refresh) { prefs.getEquiposTodos() }

    var busqueda by remember { mutableStateOf("") }

    // Recomputed when the data or the search text changes. A blank or whitespace-only search
    // yields an empty list, so no cards appear until the user types. Example: for client "Hospital
    // Norte" with {"Monitor X": ["SN123", "SN456"]}, searching " 456 " trims to "456". The name
    // and the model do not match, but serial "SN456" does, so the client is included. Its card
    // then shows all of its units, not only the matching one.
    val clientesFiltrados = remember(clientes, equipos, busqueda) {
        val trimmed = busqueda.trim()
        if (trimmed.isBlank()) {
            emptyList()
        } else {
            clientes.filter { cliente ->
                cliente.contains(trimmed, ignoreCase = true) ||
                    equiposDe(equipos, cliente).any { (modelo, series) ->
                        modelo.contains(trimmed, ignoreCase = true) ||
                            series.any { serie -> serie.contains(trimmed, ignoreCase = true) }
                    }
            }
        }
    }

    // Each of these four slots holds the target of one dialog; null means that dialog is closed.
    // The dialogs are drawn after the Scaffold, so they appear over the list.
    var renameCliente by remember { mutableStateOf<String?>(null) }
    var deleteCliente by remember { mutableStateOf<String?>(null) }
    var editEquipo by remember { mutableStateOf<Triple<String, String, String>?>(null) } // cliente, modelo, serie
    var deleteEquipo by remember { mutableStateOf<Triple<String, String, String>?>(null) }

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Administrar clientes") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar")
                    }
                },
                windowInsets = WindowInsets(0.dp),
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every keystroke updates busqueda, which recomputes clientesFiltrados and recomposes
            // the list.
            OutlinedTextField(
                value = busqueda,
                onValueChange = { busqueda = it },
                label = { Text("Buscar por cliente, modelo o serie") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp)
            )
            // Shows a centred message instead of the list in three cases. The when below checks
            // them in the same order, so with no saved clients the first message wins even while
            // the user is searching. busqueda.isBlank() agrees with the trimmed check in the
            // filter.
            if (clientes.isEmpty() || busqueda.isBlank() || clientesFiltrados.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = when {
                            clientes.isEmpty() -> "No hay clientes guardados todavía."
                            busqueda.isBlank() -> "Escribe un cliente, equipo o serie para buscar.\nHay ${clientes.size} cliente(s) guardados."
                            else -> "Sin resultados para \"$busqueda\"."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items carry no explicit key, so they are identified by position. Each card
                    // gets its units through the same case-insensitive lookup the filter used.
                    items(clientesFiltrados) { cliente ->
                        ClienteCard(
                            cliente = cliente,
                            unidades = equiposDe(equipos, cliente),
                            onRename = { renameCliente = cliente },
                            onDelete = { deleteCliente = cliente },
                            onEditEquipo = { modelo, serie -> editEquipo = Triple(cliente, modelo, serie) },
                            onDeleteEquipo = { modelo, serie -> deleteEquipo = Triple(cliente, modelo, serie) }
                        )
                    }
                }
            }
        }
    }

    // Confirm only fires with non-blank text, because EditTextDialog disables its button
    // otherwise. The old name identifies the client and the new one replaces it. The order is:
    // persist, then sync, then reload, then close.
    renameCliente?.let { cliente ->
        EditTextDialog(
            title = "Editar cliente",
            label = "Nombre del cliente",
            initialValue = cliente,
            onConfirm = { nuevo ->
                prefs.renameCliente(cliente, nuevo)
                AutoSync.trasGuardar(context)
                refresh++
                renameCliente = null
            },
            onDismiss = { renameCliente = null }
        )
    }

    // Removes the client through prefs.removeCliente. The dialog text warns that all of its
    // equipment goes with it.
    deleteCliente?.let { cliente ->
        AlertDialog(
            onDismissRequest = { deleteCliente = null },
            title = { Text("Eliminar cliente") },
            text = { Text("¿Eliminar \"$cliente\" y todos sus equipos? Esta acción no se puede deshacer.") },
            confirmButton = {
                TextButton(onClick = {
                    prefs.removeCliente(cliente)
                    AutoSync.trasGuardar(context)
                    refresh++
                    deleteCliente = null
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { deleteCliente = null }) { Text("Cancelar") }
            }
        )
    }

    // The destructured modelo and serie are the original values and identify the unit to change;
    // modeloNuevo and serieNueva are the edited values passed to updateEquipo.
    editEquipo?.let { (cliente, modelo, serie) ->
        EditEquipoDialog(
            modeloInicial = modelo,
            serieInicial = serie,
            onConfirm = { modeloNuevo, serieNueva ->
                prefs.updateEquipo(cliente, modelo, serie, modeloNuevo, serieNueva)
                AutoSync.trasGuardar(context)
                refresh++
                editEquipo = null
            },
            onDismiss = { editEquipo = null }
        )
    }

    // A blank serial means the row was the placeholder for a model with no serials (see
    // ClienteCard), so the whole model is removed with removeEquipo. Otherwise removeSerie removes
    // just that serial under the model.
    deleteEquipo?.let { (cliente, modelo, serie) ->
        AlertDialog(
            onDismissRequest = { deleteEquipo = null },
            title = { Text("Eliminar equipo") },
            text = {
                Text(
                    if (serie.isBlank()) "¿Eliminar el modelo \"$modelo\" de \"$cliente\"?"
                    else "¿Eliminar la unidad \"$modelo\" con serie \"$serie\" de \"$cliente\"?"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (serie.isBlank()) prefs.removeEquipo(cliente, modelo) else prefs.removeSerie(cliente, modelo, serie)
                    AutoSync.trasGuardar(context)
                    refresh++
                    deleteEquipo = null
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { deleteEquipo = null }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * Returns the equipment map of the first entry whose key equals the client name ignoring case, or
 * an empty map when there is none. If two keys differ only in case, iteration order decides which
 * one is returned.
 */
private fun equiposDe(
    equipos: Map<String, Map<String, List<String>>>,
    cliente: String
): Map<String, List<String>> =
    equipos.entries.firstOrNull { (nombre, _) -> nombre.equals(cliente, ignoreCase = true) }
        ?.value.orEmpty()

/**
 * Draws one client: a header row with rename and delete buttons, then one row per model and
 * serial. Every button only reports model and serial upward; the caller adds the client name and
 * opens the matching dialog.
 */
@Composable
private fun ClienteCard(
    cliente: String,
    unidades: Map<String, List<String>>,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onEditEquipo: (modelo: String, serie: String) -> Unit,
    onDeleteEquipo: (modelo: String, serie: String) -> Unit
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = cliente,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onRename) { Text("✎") }
                IconButton(onClick = onDelete) { Text("🗑") }
            }
            // A client with an empty equipment map shows a note and no unit rows, so its units
            // cannot be edited here.
            if (unidades.isEmpty()) {
                Text(
                    text = "Sin equipos guardados.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                unidades.forEach { (modelo, series) ->
                    val listaSeries = series.ifEmpty { listOf("") }
                    listaSeries.forEach { serie ->
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(modelo, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    text = "Serie: ${serie.ifBlank { "—" }}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Passes the row's current model and serial, which the parent stores
                            // as the original values identifying the unit.
                            IconButton(onClick = { onEditEquipo(modelo, serie) }) { Text("✎") }
                            IconButton(onClick = { onDeleteEquipo(modelo, serie) }) { Text("🗑") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single-field text dialog. The Guardar button stays disabled while the text is blank, and the
 * text goes to onConfirm without trimming, so surrounding spaces are kept.
 */
@Composable
private fun EditTextDialog(
    title: String,
    label: String,
    initialValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key. Because the dialog leaves composition when its slot returns to null,
    // each reopening starts again from initialValue, while edits survive recomposition as long as
    // the dialog is open.
    var texto by remember { mutableStateOf(initialValue) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it },
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(texto) }, enabled = texto.isNotBlank()) { Text("Guardar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    )
}

/**
 * Two-field unit editor. Only the model is required for Guardar to be enabled, so a blank serial
 * can be saved. Both values are sent without trimming.
 */
@Composable
private fun EditEquipoDialog(
    modeloInicial: String,
    serieInicial: String,
    onConfirm: (modelo: String, serie: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded once from the original values. The parent keeps those originals separately in its
    // Triple, so editing here never changes how the unit is located.
    var modelo by remember { mutableStateOf(modeloInicial) }
    var serie by remember { mutableStateOf(serieInicial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Editar equipo") },
        text = {
            Column {
                OutlinedTextField(
                    value = modelo,
                    onValueChange = { modelo = it },
                    label = { Text("Modelo") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = serie,
                    onValueChange = { serie = it },
                    label = { Text("Serie") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(modelo, serie) }, enabled = modelo.isNotBlank()) { Text("Guardar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    )
}
