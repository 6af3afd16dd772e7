/*
 * Builds the new service request screen and the helpers it shares: group colors, date and time
 * strings, clipboard copy, WhatsApp sharing, the request message and a description assembled from
 * stored equipment data. MainScreen keeps every form value in its own remembered MutableState and
 * passes those same state objects to its sections, to mensaje and to generarDescripcion, so an
 * edit made in one place is seen everywhere. Pressing Generar turns the states into a
 * ServicioRegistro, formats the message, stores it with addServicio and then calls
 * AutoSync.trasGuardar, in that order. The date, time and description-replacement dialogs show
 * while their boolean states are true.
 */
package com.example.reporteservicio.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Colores de cada grupo (tarjetas del historial, tablero y barras de preventivos).
val COLOR_PLANIFICADO = Color(0xFF2E7D32)
val COLOR_CORRECTIVO = Color(0xFFC62828)
val COLOR_INFORMACION = Color(0xFF1565C0)

/** Color del grupo de una categoría guardada como etiqueta ("PLANIFICADO", "CORRECTIVO", "INFORMACIÓN"). */
fun colorDeGrupo(categoria: String): Color = when (grupoDesdeLabel(categoria)) {
    // The when is an expression over Grupo, so it must cover every constant; a new group will not
    // compile until it gets a color here. The stored label is first turned into a Grupo by
    // grupoDesdeLabel.
    Grupo.PLANIFICADO -> COLOR_PLANIFICADO
    Grupo.CORRECTIVO -> COLOR_CORRECTIVO
    Grupo.INFORMACION -> COLOR_INFORMACION
}

/** Mismo color que en el tablero. */
fun colorDeGrupoHistorial(categoria: String): Color = colorDeGrupo(categoria)

/** Fecha de hoy, "dd/MM/yyyy". */
fun fechaActual(): String = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

/** Hora actual, "HH:mm" (24 h). */
fun horaActual(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

/** El DatePicker entrega la medianoche UTC del día elegido: se formatea en UTC para no correr el día. */
fun formatFechaUtc(millis: Long): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))

/** Copia el texto al portapapeles y lo avisa. */
fun copiarAlPortapapeles(context: Context, texto: String) {
    // The cast expects the clipboard system service; the new clip replaces whatever was copied
    // before.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "Mensaje" is the clip's description label, not part of the pasted text.
    cm.setPrimaryClip(ClipData.newPlainText("Mensaje", texto))
    Toast.makeText(context, "Mensaje copiado", Toast.LENGTH_SHORT).show()
}

/**
 * Envía el texto por WhatsApp (ACTION_SEND). elegirContacto = true abre el selector de Android;
 * false va directo a WhatsApp, o a WhatsApp Business con generalWhatsApp = false (si no está
 * instalado, cae al selector).
 */
fun enviarPorWhatsApp(context: Context, mensaje: String, elegirContacto: Boolean = false, generalWhatsApp: Boolean = true) {
    // The same plain-text intent serves both the direct WhatsApp launch and the chooser.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, mensaje)
    }
    // The chooser is built before the try so the fallback in the catch can reuse it.
    val selector = Intent.createChooser(intent, "Enviar por")
    try {
        // Intent(intent) copies the intent before setPackage, so the intent wrapped by the chooser
        // keeps no package. If the app is not installed, startActivity throws
        // ActivityNotFoundException and control moves to the chooser.
        if (elegirContacto) context.startActivity(selector)
        else context.startActivity(Intent(intent).setPackage(if (generalWhatsApp) "com.whatsapp" else "com.whatsapp.w4b"))
    } catch (e: ActivityNotFoundException) {
        // Reached when the chosen WhatsApp package is missing; the chooser lets any app that
        // accepts plain text take the message.
        try {
            context.startActivity(selector)
        } catch (e2: ActivityNotFoundException) {
            // Only when even the chooser cannot start does this toast appear, and nothing is sent.
            Toast.makeText(context, "No hay una app para enviar el mensaje", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Texto de la solicitud para WhatsApp (*…* = negrita). Cliente, modelo, serie, descripción, fecha y
 * hora salen de los estados (editables); categoría, visita y servicio del registro. Las líneas vacías
 * se omiten.
 */
fun mensaje(
    registro: ServicioRegistro,
    usuario: String,
    rol: String,
    cliente: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    descripcion: MutableState<String>,
    fecha: MutableState<String>,
    hora: MutableState<String>
): String = buildString {
    // Skips blank values and trims the rest, so a field holding only spaces adds no line; "
    // Centro Uno " becomes "*Cliente:* Centro Uno".
    fun linea(etiqueta: String, valor: String) {
        if (valor.isNotBlank()) appendLine("*$etiqueta:* ${valor.trim()}")
    }
    // The heading is always written, so the result is never blank even with every field empty;
    // MainScreen shows the message card once the result is non-blank.
    appendLine("🛠️ *SOLICITUD DE SERVICIO*")
    linea("Cliente", cliente.value)
    linea("Modelo", modelo.value)
    linea("Serie", serie.value)
    linea("Categoría", registro.categoria)
    linea("Tipo de visita", registro.tipoVisita)
    linea("Tipo de servicio", registro.tipoServicio)
    linea("Descripción", descripcion.value)
    // With usuario U and rol R this gives "U (R)"; a blank rol leaves just U, and when both are
    // blank linea drops the line.
    linea("Atendido por", if (rol.isBlank()) usuario else "$usuario ($rol)")
    linea("Fecha", fecha.value)
    // Each appendLine leaves a trailing newline; the trimEnd after the builder removes the last
    // one, so the text ends on the last non-blank line.
    linea("Hora", hora.value)
}.trimEnd()

/**
 * Genera una descripción con los datos guardados del equipo (no hay servicio remoto para esto):
 * tipo de servicio, marca, modelo, serie y cliente, más versión de software y observación de la
 * unidad si están guardadas.
 */
fun generarDescripcion(
    prefs: UserPreferences,
    context: Context,
    cliente: MutableState<String>,
    modelo: MutableState<String>,
    tipoServicio: MutableState<String>,
    serie: MutableState<String>,
    descripcion: MutableState<String>
) {
    // Only modelo is trimmed before the lookups; cliente and serie go to getEquipoDatos as typed,
    // and are trimmed only in the text below.
    val mod = modelo.value.trim()
    val datos = prefs.getEquipoDatos(cliente.value, mod, serie.value)
    // Brand lookup order: the non-blank brand saved for this client, model and serial; then
    // getMarcaDeModelo for the model; then the non-blank brand in the model's ficha técnica. The
    // result is null when all three fail.
    val marca = datos?.marca?.takeIf { it.isNotBlank() } ?: prefs.getMarcaDeModelo(mod)
        ?: prefs.getFichaTecnica(mod)?.marca?.takeIf { it.isNotBlank() }
    // Joins brand and model with a space and drops missing parts: brand B and model X1 give "B
    // X1", X1 alone gives "X1", and neither gives "el equipo".
    val equipo = listOfNotNull(marca, mod.ifBlank { null }).joinToString(" ").ifBlank { "el equipo" }
    // Overwrites descripcion completely; nothing typed before is kept.
    descripcion.value = buildString {
        // A blank tipoServicio reads as "servicio", and the type is lowercased. Type "Preventivo",
        // equipment "B X1", serie "S9" and cliente "C" give "Se solicita preventivo para B X1,
        // serie S9, del cliente C."
        append("Se solicita ${tipoServicio.value.ifBlank { "servicio" }.lowercase()} para $equipo")
        if (serie.value.isNotBlank()) append(", serie ${serie.value.trim()}")
        if (cliente.value.isNotBlank()) append(", del cliente ${cliente.value.trim()}")
        append(".")
        // Software version and observation come only from getEquipoDatos; if it returned null or
        // the value is blank, the sentence is left out.
        if (!datos?.versionSoftware.isNullOrBlank()) append(" Versión de software: ${datos?.versionSoftware}.")
        if (!datos?.observacion.isNullOrBlank()) append(" Observación: ${datos?.observacion}.")
    }
    // The toast fires after the state is written, so the generated text is already in the field
    // when the prompt appears.
    Toast.makeText(context, "Descripción generada: revísala", Toast.LENGTH_SHORT).show()
}

/** Contenido de una SectionCard. */
interface SectionContent {
    /**
     * Declared as a composable extension on ColumnScope so implementations can use column-only
     * modifiers such as weight and align.
     */
    @Composable
    fun ColumnScope.SectionCardContent()
}

/** Tarjeta con título e ícono y el contenido debajo. */
@Composable
fun SectionCard(titulo: String, icono: ImageVector, contenido: SectionContent) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = icono, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text(titulo, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            }
            // with(contenido) brings the member extension into scope. Calling it inside this
            // Column places the content under the title row with the same 12 dp spacing.
            with(contenido) { SectionCardContent() }
        }
    }
}

/**
 * Campo de texto con sugerencias que contienen lo escrito (sin distinguir mayúsculas). Elegir una
 * sugerencia la escribe y llama a onOptionSelected; todo cambio llama a onValueChanged; la X vacía el
 * campo y llama a onEliminar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutocompleteField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    modifier: Modifier = Modifier,
    onOptionSelected: (String) -> Unit = {},
    onValueChanged: () -> Unit = {},
    onEliminar: () -> Unit = {}
) {
    // Records whether the menu was asked to open; it is combined with filtradas below so an empty
    // match list never shows an empty popup.
    var expanded by remember { mutableStateOf(false) }
    // Recomputed on every recomposition. Matching uses the trimmed text, so an empty field matches
    // every suggestion. A suggestion equal to the current value, ignoring case, is left out, so
    // typing an option in full hides it.
    val filtradas = suggestions.filter { it.contains(value.trim(), ignoreCase = true) && !it.equals(value, ignoreCase = true) }
    ExposedDropdownMenuBox(
        expanded = expanded && filtradas.isNotEmpty(),
        onExpandedChange = { expanded = it },
        modifier = modifier.fillMaxWidth()
    ) {
        // Every keystroke reopens the menu; whether it actually shows still depends on filtradas.
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValueChange(it)
                onValueChanged()
                expanded = true
            },
            label = { Text(label) },
            singleLine = true,
            trailingIcon = {
                if (value.isNotEmpty()) {
                    // Shown only for non-empty text. It hands "" to onValueChange first, then
                    // calls onValueChanged and finally onEliminar, so onEliminar runs after the
                    // cleared value has been passed up.
                    IconButton(onClick = {
                        onValueChange("")
                        onValueChanged()
                        onEliminar()
                    }) { Icon(Icons.Filled.Clear, contentDescription = "Borrar $label") }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryEditable)
        )
        ExposedDropdownMenu(
            expanded = expanded && filtradas.isNotEmpty(),
            onDismissRequest = { expanded = false }
        ) {
            // Picking an option writes it and calls onValueChanged before onOptionSelected, then
            // closes the menu. The written option now equals the value, so it drops out of
            // filtradas.
            filtradas.forEach { opcion ->
                DropdownMenuItem(
                    text = { Text(opcion) },
                    onClick = {
                        onValueChange(opcion)
                        onValueChanged()
                        onOptionSelected(opcion)
                        expanded = false
                    }
                )
            }
        }
    }
}

/** Selector de solo lectura con una lista de opciones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownSelector(
    titulo: String,
    opciones: List<String>,
    seleccionado: String,
    onSeleccionar: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.fillMaxWidth()
    ) {
        // Read-only, with a no-op onValueChange, so the value changes only through onSeleccionar
        // from the menu. The PrimaryNotEditable anchor lets a tap anywhere on the field toggle the
        // menu.
        OutlinedTextField(
            value = seleccionado,
            onValueChange = {},
            readOnly = true,
            label = { Text(titulo) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
        )
        // Selecting any option, including the current one, calls onSeleccionar and closes the
        // menu.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            opciones.forEach { opcion ->
                DropdownMenuItem(
                    text = { Text(opcion) },
                    onClick = {
                        onSeleccionar(opcion)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Nueva solicitud de servicio: cliente/modelo/serie con autocompletado, categoría y tipos filtrados
 * por grupo, descripción, fecha y hora. "Generar" arma el mensaje, lo registra en el historial y
 * programa un sync.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one UserPreferences for this screen's composition across recompositions.
    val prefs = remember { UserPreferences(context) }
    val cliente = remember { mutableStateOf("") }
    val modelo = remember { mutableStateOf("") }
    val serie = remember { mutableStateOf("") }
    val descripcion = remember { mutableStateOf("") }
    // The group starts as PLANIFICADO, and both type states start from primeraVisita and
    // primerServicio for that same group, so the type dropdowns begin in step with the group.
    val categoria = remember { mutableStateOf(Grupo.PLANIFICADO) }
    val tipoVisita = remember { mutableStateOf(primeraVisita(Grupo.PLANIFICADO)) }
    val tipoServicio = remember { mutableStateOf(primerServicio(Grupo.PLANIFICADO)) }
    // Date and time are taken once, at the first composition; after that they change only through
    // the pickers.
    val fecha = remember { mutableStateOf(fechaActual()) }
    val hora = remember { mutableStateOf(horaActual()) }
    // No se llama "mensaje" para no tapar la función mensaje(...).
    val mensajeGenerado = remember { mutableStateOf("") }
    // The client list is read into state once, and the section receives the state object itself.
    val clientes = remember { mutableStateOf(prefs.getClientes()) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    // While this is true, the replace-description dialog at the end is shown.
    val preguntaDescripcion = remember { mutableStateOf(false) }

    // Read from prefs on every recomposition. Models depend on the current client and series on
    // client and model, so editing either one refreshes the suggestion lists.
    val modelos = prefs.getModelos(cliente.value)
    val series = prefs.getSeries(cliente.value, modelo.value)
    // Visit and service names are narrowed to the selected group: with categoria CORRECTIVO, only
    // entries of TIPOS_VISITA and TIPOS_SERVICIO whose grupo is CORRECTIVO remain.
    val visitasFiltradas = TIPOS_VISITA.filter { it.grupo == categoria.value }.map { it.nombre }
    val serviciosFiltrados = TIPOS_SERVICIO.filter { it.grupo == categoria.value }.map { it.nombre }

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Nueva solicitud") },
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
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The client and equipment card receives the shared states, so a value picked there is
            // the same one Generar reads.
            SectionCard(
                "Cliente y equipo",
                Icons.Filled.Apartment,
                MainScreenSectionContent(prefs, modelos, series, cliente, clientes, modelo, serie)
            )
            FiltrosSection(visitasFiltradas, serviciosFiltrados, categoria, tipoVisita, tipoServicio)
            // Gets the preguntaDescripcion flag together with the states that generarDescripcion
            // takes.
            DescripcionSection(descripcion, preguntaDescripcion, prefs, context, cliente, modelo, tipoServicio, serie)
            // Fecha y hora solo se eligen con los selectores: la capa encima del campo los abre.
            Box {
                OutlinedTextField(
                    value = fecha.value,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Fecha") },
                    trailingIcon = { Icon(Icons.Filled.DateRange, contentDescription = "Abrir calendario") }
                )
                // Declared after the field, this transparent box sits on top of it and takes the
                // tap, which opens the date picker.
                Box(modifier = Modifier.matchParentSize().clickable { showDatePicker.value = true })
            }
            Box {
                OutlinedTextField(
                    value = hora.value,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Hora") },
                    trailingIcon = { Icon(Icons.Filled.AccessTime, contentDescription = "Elegir hora") }
                )
                // The same overlay for the time field, opening the time picker.
                Box(modifier = Modifier.matchParentSize().clickable { showTimePicker.value = true })
            }
            // Igual que "Generar reporte" de los checklists: mensaje, registro en el historial (addServicio
            // descarta un registro sin tipo de servicio) y sync tras guardar.
            Button(
                onClick = {
                    val registro = ServicioRegistro(
                        fecha = fecha.value,
                        hora = hora.value,
                        cliente = cliente.value,
                        modelo = modelo.value,
                        serie = serie.value,
                        categoria = categoria.value.label,
                        tipoVisita = tipoVisita.value,
                        tipoServicio = tipoServicio.value,
                        descripcion = descripcion.value
                    )
                    mensajeGenerado.value = mensaje(
                        registro = registro,
                        usuario = prefs.name.orEmpty(),
                        rol = prefs.role.orEmpty(),
                        cliente = cliente,
                        modelo = modelo,
                        serie = serie,
                        descripcion = descripcion,
                        fecha = fecha,
                        hora = hora
                    )
                    prefs.addServicio(registro)
                    AutoSync.trasGuardar(context)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Generar", style = MaterialTheme.typography.titleMedium)
            }
            // Hidden until the first Generar. Because mensaje always starts with a heading, any
            // press makes the text non-blank, and the card then stays visible.
            AnimatedVisibility(visible = mensajeGenerado.value.isNotBlank()) {
                // The card receives the live states rather than the stored registro, so it works
                // with the current form values, not a snapshot.
                MainScreenElevatedCard(
                    context, mensajeGenerado, cliente, modelo, serie, descripcion, categoria,
                    tipoVisita, tipoServicio, fecha, hora
                )
            }
        }
    }

    // The picker state is created inside the if, so it is dropped when the dialog closes and each
    // opening starts with no earlier selection.
    if (showDatePicker.value) {
        val datePickerState = rememberDatePickerState()
        // Confirming goes through MainScreenDatePickerConfirmButton, which receives fecha and the
        // show flag; a dismiss request only clears the flag.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = { MainScreenDatePickerConfirmButton(datePickerState, fecha, showDatePicker)() },
            dismissButton = { MainScreenDatePickerDismissButton(showDatePicker)() }
        ) { MainScreenDatePickerContent(datePickerState)(this) }
    }
    if (showTimePicker.value) {
        // The picker opens at the stored time: "14:30" gives hour 14 and minute 30, and a part
        // that is not a number falls back to 0.
        val timeState = rememberTimePickerState(
            initialHour = hora.value.substringBefore(":").toIntOrNull() ?: 0,
            initialMinute = hora.value.substringAfter(":").toIntOrNull() ?: 0,
            is24Hour = true
        )
        // A plain Dialog hosts the time picker; dismissing it leaves hora unchanged.
        Dialog(onDismissRequest = { showTimePicker.value = false }) {
            MainScreenTimePickerSurface(timeState, showTimePicker, hora)()
        }
    }
    // Confirming goes through GenerarDescripcionButton with every state generarDescripcion needs;
    // a dismiss request only clears the flag.
    if (preguntaDescripcion.value) {
        AlertDialog(
            onDismissRequest = { preguntaDescripcion.value = false },
            title = { Text("¿Reemplazar la descripción?") },
            text = { Text("Ya hay una descripción escrita. Se reemplazará por la generada.") },
            confirmButton = {
                GenerarDescripcionButton(preguntaDescripcion, prefs, context, cliente, modelo, tipoServicio, serie, descripcion)
            },
            dismissButton = { CancelarPreguntaButton(preguntaDescripcion) }
        )
    }
}
