/*
 * Shows maintenance checklist templates and switches between three views held in one `vista`
 * state: the template list, the template editor, and filling in a checklist. Templates are read
 * once from `UserPreferences` into `plantillas`. After that, each save or delete writes through
 * the same `preferences` object, puts the list it returns back into state, and calls
 * `AutoSync.trasGuardar`. Filling in a checklist builds a WhatsApp-style text, stores a preventive
 * `ServicioRegistro` and launches `enviarServicio`. Both the top bar arrow and the system back
 * gesture return to the list before leaving the screen.
 */
package com.example.reporteservicio.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.ChecklistPlantilla
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import kotlinx.coroutines.launch

// Vista activa de la pantalla: lista de plantillas, editor (original null = nueva) o checklist en curso.
private sealed class Vista {
    /**
     * Lista is a single object, so the `vista != Vista.Lista` and `vista == Vista.Lista` checks
     * below work as plain equality against that one instance.
     */
    object Lista : Vista()
    /**
     * Being a data class, two Editar values with the same template compare equal. The back checks
     * only care whether `vista` is Lista, so this has no other effect here.
     */
    data class Editar(val original: ChecklistPlantilla?) : Vista()
    /**
     * Holds the template as it was when the user picked it from the list. Edits made later are not
     * reflected until the user goes back to the list and chooses it again.
     */
    data class Ejecutar(val plantilla: ChecklistPlantilla) : Vista()
}

/**
 * Entry point of the screen. `userName` and `userRole` are only passed on to the checklist view,
 * where they end up in the "Atendido por" line of the generated message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChecklistScreen(
    modifier: Modifier = Modifier,
    userName: String,
    userRole: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the same `UserPreferences` instance is reused across recompositions. It is
    // also the instance handed to `EjecutarChecklist`.
    val preferences = remember { UserPreferences(context) }
    // Read from storage only on first composition. Later changes come from the lists returned by
    // `savePlantilla` and `removePlantilla`, not from a fresh read.
    var plantillas by remember { mutableStateOf(preferences.getPlantillas()) }
    var vista by remember { mutableStateOf<Vista>(Vista.Lista) }

    // Enabled only away from the list. On the list the system back event falls through to whatever
    // handler sits further up, while the top bar arrow calls `onBack` directly.
    BackHandler(enabled = vista != Vista.Lista) { vista = Vista.Lista }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title follows `vista`: a fixed text on the list, "Nueva" or "Editar" depending on
        // whether the editor has an original, and the model name while filling a checklist.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    when (val v = vista) {
                        Vista.Lista -> "Checklists de MP"
                        is Vista.Editar -> if (v.original == null) "Nueva plantilla" else "Editar plantilla"
                        is Vista.Ejecutar -> "MP ${v.plantilla.modelo}"
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            navigationIcon = {
                IconButton(onClick = { if (vista == Vista.Lista) onBack() else vista = Vista.Lista }) {
                    // The surrounding button mirrors `BackHandler`: from the editor or a running
                    // checklist it only goes back to the list, and only from the list does it call
                    // `onBack`.
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                }
            },
            windowInsets = WindowInsets(0.dp),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
            )
        )

        // Saving from the editor first removes the old template if the model name changed,
        // comparing without case, and only then saves. For example, editing "SC5-23L" into
        // "Norwalk" removes "SC5-23L" before saving "Norwalk". Editing it into "sc5-23l" skips the
        // removal, so what happens to the old entry is left to `savePlantilla`. After that it
        // syncs, shows a toast and returns to the list.
        when (val v = vista) {
            // Deleting takes the list returned by `removePlantilla` as the new state and then
            // syncs. The confirmation dialog inside `ListaPlantillas` runs before this callback is
            // ever called.
            Vista.Lista -> ListaPlantillas(
                plantillas = plantillas,
                onNueva = { vista = Vista.Editar(null) },
                onEjecutar = { vista = Vista.Ejecutar(it) },
                onEditar = { vista = Vista.Editar(it) },
                onEliminar = { plantillas = preferences.removePlantilla(it.modelo); AutoSync.trasGuardar(context) }
            )

            is Vista.Editar -> EditorPlantilla(
                original = v.original,
                onGuardar = { modelo, pasos ->
                    // Al cambiar el modelo se elimina la plantilla anterior.
                    v.original?.let { viejo -> if (!viejo.modelo.equals(modelo, ignoreCase = true)) preferences.removePlantilla(viejo.modelo) }
                    plantillas = preferences.savePlantilla(ChecklistPlantilla(modelo, pasos))
                    AutoSync.trasGuardar(context)
                    Toast.makeText(context, "Plantilla guardada", Toast.LENGTH_SHORT).show()
                    vista = Vista.Lista
                }
            )

            is Vista.Ejecutar -> EjecutarChecklist(
                plantilla = v.plantilla,
                userName = userName,
                userRole = userRole,
                preferences = preferences
            )
        }
    }
}

/**
 * Draws the template cards and owns only the pending-delete state. Every change is reported
 * through the callbacks, so the caller decides what is stored.
 */
@Composable
private fun ListaPlantillas(
    plantillas: List<ChecklistPlantilla>,
    onNueva: () -> Unit,
    onEjecutar: (ChecklistPlantilla) -> Unit,
    onEditar: (ChecklistPlantilla) -> Unit,
    onEliminar: (ChecklistPlantilla) -> Unit
) {
    // Non-null while the delete confirmation is open. It holds the template the user tapped delete
    // on, and `onEliminar` only receives it after they confirm.
    var paraEliminar by remember { mutableStateOf<ChecklistPlantilla?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Always shown, even when the list is empty, so a first template can be created from the
        // empty state.
        Button(
            onClick = onNueva,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text("Nueva plantilla", style = MaterialTheme.typography.titleMedium)
        }

        // The hint card appears in addition to the button above, only when there are no templates.
        if (plantillas.isEmpty()) {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Aún no hay plantillas. Crea una con los pasos del mantenimiento preventivo para cada equipo.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Tapping the card body or the play icon both open the checklist. The edit and delete
        // icons have their own actions.
        plantillas.forEach { plantilla ->
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEjecutar(plantilla) }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Checklist,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // The weight lets the name take the space left over after the icon and the
                    // three buttons, so long model names get an ellipsis instead of pushing the
                    // buttons off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            plantilla.modelo,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Counts the stored steps. The editor drops blank steps before saving, so
                        // this is the number of non-blank steps.
                        Text(
                            "${plantilla.pasos.size} paso(s)",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    IconButton(onClick = { onEditar(plantilla) }) {
                        Icon(imageVector = Icons.Filled.Edit, contentDescription = "Editar")
                    }
                    // Only marks the template for deletion. Nothing is removed until the dialog
                    // below is confirmed.
                    IconButton(onClick = { paraEliminar = plantilla }) {
                        Icon(imageVector = Icons.Filled.Delete, contentDescription = "Eliminar")
                    }
                    IconButton(onClick = { onEjecutar(plantilla) }) {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = "Llenar checklist",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }

    // Emitted after the column so it floats above the list. Dismissing and "Cancelar" both just
    // clear `paraEliminar`, while "Eliminar" calls `onEliminar` first and then clears it.
    paraEliminar?.let { plantilla ->
        AlertDialog(
            onDismissRequest = { paraEliminar = null },
            confirmButton = {
                TextButton(onClick = { onEliminar(plantilla); paraEliminar = null }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { paraEliminar = null }) { Text("Cancelar") }
            },
            title = { Text("Eliminar plantilla") },
            text = { Text("¿Eliminar la plantilla de \"${plantilla.modelo}\"? Esta acción no se puede deshacer.") }
        )
    }
}

/**
 * Keeps its own copy of the model name and steps, taken from `original` on first composition.
 * `onGuardar` receives only cleaned-up values that passed validation.
 */
@Composable
private fun EditorPlantilla(
    original: ChecklistPlantilla?,
    onGuardar: (modelo: String, pasos: List<String>) -> Unit
) {
    val context = LocalContext.current
    // Starts empty for a new template, or with the current name when editing.
    var modelo by remember { mutableStateOf(original?.modelo ?: "") }
    // Starts with a single blank field when there is no original or it has no steps, so there is
    // always somewhere to type. As a snapshot state list, each index write, add or remove triggers
    // recomposition.
    val pasos = remember {
        (original?.pasos?.takeIf { it.isNotEmpty() } ?: listOf("")).toMutableStateList()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = modelo,
            onValueChange = { modelo = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Modelo del equipo (ej. SC5-23L, Norwalk)") },
            singleLine = true
        )

        Text(
            "Pasos del mantenimiento",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )

        // Rows are tied to their position. Removing step 2 of 4 shifts the later steps up, and
        // their labels renumber from `index + 1`. Removing every row leaves no fields until
        // "Agregar paso" adds one back.
        pasos.forEachIndexed { index, paso ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = paso,
                    onValueChange = { pasos[index] = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Paso ${index + 1}") }
                )
                IconButton(onClick = { pasos.removeAt(index) }) {
                    Icon(imageVector = Icons.Filled.Remove, contentDescription = "Quitar paso")
                }
            }
        }

        // Adds a blank step at the end. Blank steps are allowed while editing and are dropped on
        // save.
        OutlinedButton(onClick = { pasos.add("") }, modifier = Modifier.fillMaxWidth()) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Agregar paso")
        }

        // Trims the model name and every step, then drops empty steps. For example, steps `["
        // Limpiar filtro ", "", "   "]` become `["Limpiar filtro"]`. The model is checked before
        // the steps, so only one toast shows even when both are missing.
        Button(
            onClick = {
                val modeloLimpio = modelo.trim()
                val pasosLimpios = pasos.map { it.trim() }.filter { it.isNotEmpty() }
                when {
                    // A name made only of spaces counts as empty after trimming.
                    modeloLimpio.isEmpty() -> Toast.makeText(context, "Escribe el modelo del equipo", Toast.LENGTH_SHORT).show()
                    // Shown when every step field is blank, or when all fields were removed.
                    pasosLimpios.isEmpty() -> Toast.makeText(context, "Agrega al menos un paso", Toast.LENGTH_SHORT).show()
                    else -> onGuardar(modeloLimpio, pasosLimpios)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text("Guardar plantilla", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Fills in one template for one client and serial number, then turns the ticked steps into a
 * message and a stored service record. All field state is local, so leaving this view discards any
 * report that was not generated.
 */
@Composable
private fun EjecutarChecklist(
    plantilla: ChecklistPlantilla,
    userName: String,
    userRole: String,
    preferences: UserPreferences
) {
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when this composable leaves composition,
    // for example when the user goes back to the list.
    val scope = rememberCoroutineScope()
    var cliente by remember { mutableStateOf("") }
    var serie by remember { mutableStateOf("") }
    var observaciones by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf("") }
    // The client suggestions are read once when the view opens.
    val clientes = remember { preferences.getClientes() }
    // Re-read every time `cliente` changes, so the serial suggestions match the client typed so
    // far and this template's model.
    val series = remember(cliente) { preferences.getSeries(cliente, plantilla.modelo) }
    // Holds one `false` per step, in the same order as `plantilla.pasos`. Every index used below
    // relies on that one-to-one match.
    val marcados = remember { plantilla.pasos.map { false }.toMutableStateList() }
    // Recomputed on every recomposition from `marcados`. It drives both the "(n/total)" header and
    // the check that at least one step is ticked.
    val realizados = marcados.count { it }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Filled.Apartment, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Cliente y equipo", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                }
                // Whether the user types or picks a suggestion, a serial stored for that client
                // and model fills the serial field. When there is none, whatever was already in
                // the serial field stays.
                AutocompleteField(
                    label = "Cliente",
                    value = cliente,
                    onValueChange = { cliente = it; preferences.getSerie(it, plantilla.modelo)?.let { s -> serie = s } },
                    suggestions = clientes,
                    onOptionSelected = { c -> preferences.getSerie(c, plantilla.modelo)?.let { serie = it } }
                )
                // Free text is allowed, so a serial not in the suggestions can still be entered
                // and reported.
                AutocompleteField(
                    label = "Serie",
                    value = serie,
                    onValueChange = { serie = it },
                    suggestions = series
                )
            }
        }

        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Filled.FactCheck, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "Actividades realizadas ($realizados/${plantilla.pasos.size})",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // Tapping anywhere on the row flips the box, while the checkbox itself sets the
                // value it reports. Both write to the same index in `marcados`.
                plantilla.pasos.forEachIndexed { index, paso ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { marcados[index] = !marcados[index] },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = marcados[index],
                            onCheckedChange = { marcados[index] = it }
                        )
                        Text(paso, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Optional. It appears in the message only when it holds more than whitespace.
                OutlinedTextField(
                    value = observaciones,
                    onValueChange = { observaciones = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Observaciones / falla encontrada") },
                    minLines = 3,
                    maxLines = 6
                )
            }
        }

        // Client and serial may be left blank. Only the ticked-step count is checked before a
        // report is generated.
        Button(
            onClick = {
                if (realizados == 0) {
                    Toast.makeText(context, "Marca al menos una actividad realizada", Toast.LENGTH_SHORT).show()
                } else {
                    // The date and time are read once, so the message and the stored record carry
                    // the same timestamp.
                    val fecha = fechaActual()
                    val hora = horaActual()
                    mensaje = construirMensajeMp(
                        cliente = cliente,
                        modelo = plantilla.modelo,
                        serie = serie,
                        pasos = plantilla.pasos,
                        marcados = marcados,
                        observaciones = observaciones,
                        userName = userName,
                        userRole = userRole,
                        fecha = fecha,
                        hora = hora
                    )
                    // Every tap that passes the check stores a new record, so tapping twice on the
                    // same report records it twice. The category, visit type and service type are the
                    // same for every preventive record.
                    preferences.addServicio(
                        ServicioRegistro(
                            fecha = fecha,
                            hora = hora,
                            cliente = cliente,
                            modelo = plantilla.modelo,
                            serie = serie,
                            categoria = Grupo.PLANIFICADO.label,
                            tipoVisita = "PREVENTIVOS",
                            tipoServicio = "MANTENIMIENTO PREVENTIVO"
                        )
                    )
                    // Runs after the record is stored and is not awaited, so the message card
                    // shows up without waiting for the send to finish.
                    scope.launch { enviarServicio(context) }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Icon(imageVector = Icons.Filled.Send, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Generar reporte", style = MaterialTheme.typography.titleMedium)
        }

        // Stays hidden until a report has been generated, and "Nuevo reporte" hides it again by
        // clearing `mensaje`.
        if (mensaje.isNotBlank()) {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Mensaje generado", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                    // Read-only with an empty change handler, so the text can only be changed by
                    // generating the report again.
                    OutlinedTextField(value = mensaje, onValueChange = {}, modifier = Modifier.fillMaxWidth(), readOnly = true, minLines = 6)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The two buttons differ only in the `generalWhatsApp` flag they pass to
                        // `enviarPorWhatsApp`.
                        Button(onClick = { enviarPorWhatsApp(context, mensaje, generalWhatsApp = true) }, modifier = Modifier.weight(1f)) {
                            Icon(imageVector = Icons.Filled.Send, contentDescription = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("WhatsApp")
                        }
                        FilledTonalButton(onClick = { enviarPorWhatsApp(context, mensaje, generalWhatsApp = false) }, modifier = Modifier.weight(1f)) {
                            Icon(imageVector = Icons.Filled.Smartphone, contentDescription = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("WhatsApp Business")
                        }
                    }
                    // Copies the same text shown in the field above.
                    OutlinedButton(onClick = { copiarAlPortapapeles(context, mensaje) }, modifier = Modifier.fillMaxWidth()) {
                        Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Copiar mensaje")
                    }
                    // Resets the form for another report on the same template. It clears
                    // `marcados` in place so its size still matches the steps.
                    FilledTonalButton(
                        onClick = {
                            cliente = ""; serie = ""; observaciones = ""
                            marcados.indices.forEach { marcados[it] = false }
                            mensaje = ""
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Nuevo reporte") }
                }
            }
        }
    }
}

/**
 * Builds the report text line by line, using `*...*` for WhatsApp bold. The model, the step list,
 * the technician, the date and the time always appear, while the client, serial and observations
 * lines appear only when not blank.
 */
private fun construirMensajeMp(
    cliente: String,
    modelo: String,
    serie: String,
    pasos: List<String>,
    marcados: List<Boolean>,
    observaciones: String,
    userName: String,
    userRole: String,
    fecha: String,
    hora: String
): String = buildString {
    appendLine("🛠️ *REPORTE DE MANTENIMIENTO PREVENTIVO*")
    // The client and serial are trimmed only here. The model is used as stored, which is already
    // trimmed by the editor.
    if (cliente.isNotBlank()) appendLine("*Cliente:* ${cliente.trim()}")
    appendLine("*Modelo:* $modelo")
    if (serie.isNotBlank()) appendLine("*Serie:* ${serie.trim()}")
    appendLine("*Actividades realizadas:*")
    // Every step is listed, ticked or not. For example, steps `["Limpiar filtro", "Cambiar
    // bomba"]` with marks `[true, false]` give "✅ Limpiar filtro" and "❌ Cambiar bomba".
    // `getOrNull` makes a step with no matching mark count as not done.
    pasos.forEachIndexed { index, paso ->
        val check = if (marcados.getOrNull(index) == true) "✅" else "❌"
        appendLine("$check $paso")
    }
    if (observaciones.isNotBlank()) appendLine("*Observaciones:* ${observaciones.trim()}")
    appendLine("*Atendido por:* $userName ($userRole)")
    appendLine("*Fecha:* $fecha")
    // Uses `append` instead of `appendLine`, so the message ends without a trailing line break.
    append("*Hora:* $hora")
}
