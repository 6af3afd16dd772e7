/*
 * Implements the installation-report feature: the list screen, the edit form, shared form fields,
 * the PM-ST-012 PDF and the server signing calls. InformesInstalacionScreen owns the list loaded
 * from UserPreferences and an editIndex that switches between the list and FormularioInforme. The
 * form keeps one state per field, assembles an InformeInstalacion with armar and passes it to
 * onGuardar, which writes through prefs and then calls AutoSync.trasGuardar. generarPdfInforme
 * draws the report with HojasPdfInforme, a HojasPdf subclass with its own header, footer and
 * section styles. Signing and downloading the signed PDF need a report that already has a server
 * id, and both report their results by toast.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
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
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.InformeInstalacion
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.FirmarResponse
import com.example.reporteservicio.net.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ── Pantalla ──────────────────────────────────────────────────────────────────

@Composable
fun InformesInstalacionScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { UserPreferences(context) }
    // This is the initial load; cargarListaInformes reloads the list when a sync finishes.
    val lista = remember { mutableStateOf(prefs.getInformesInstalacion()) }
    // null: lista; -1: informe nuevo; 0 o más: índice del informe guardado que se edita.
    val editIndex = remember { mutableStateOf<Int?>(null) }
    // Index of the report waiting for delete confirmation, or null.
    val deleteIndex = remember { mutableStateOf<Int?>(null) }
    // Shared between generarYGuardar, which fills it, and the launcher from
    // rememberGuardarPendiente.
    val pdfPendiente = remember { mutableStateOf<ByteArray?>(null) }
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Un sync puede reescribir los informes (ids del servidor), así que se recarga tras cada uno.
    val ultimaSync = SyncManager.ultimaSyncVisible.value
    LaunchedEffect(ultimaSync) { cargarListaInformes(prefs, lista) }

    val guardarPdf = rememberGuardarPendiente(context, pdfPendiente)

    val idx = editIndex.value
    if (idx != null) {
        // getOrNull(-1) is null, which is how the -1 case opens an empty form. onGuardar reads
        // editIndex.value again at call time instead of using idx, because the index can change
        // while the form is open. While the form is shown, the early return skips the list
        // Scaffold and the delete dialog entirely.
        FormularioInforme(
            inicial = lista.value.getOrNull(idx),
            onGuardar = { inf, salir ->
                val actual = editIndex.value ?: -1
                val guardado = lista.value.getOrNull(actual)
                lista.value = if (guardado != null) {
                    // Se conservan el id y el creadoEn guardados (un sync pudo asignar el id mientras se editaba).
                    prefs.updateInformeInstalacion(actual, inf.copy(id = guardado.id, creadoEn = guardado.creadoEn))
                } else {
                    // A new report is appended, so its index is the last one. editIndex moves
                    // there so that a later save, such as the one on ON_STOP, updates this entry
                    // instead of adding a copy.
                    prefs.addInformeInstalacion(inf).also { editIndex.value = it.size - 1 }
                }
                if (salir) editIndex.value = null
                AutoSync.trasGuardar(context)
            },
            onCancelar = { editIndex.value = null },
        )
        return
    }

    // The FAB gets editIndex and the content gets both index holders. Setting editIndex opens the
    // form above, and setting deleteIndex opens the dialog below.
    Scaffold(
        modifier = modifier,
        topBar = { BarraSuperiorInformes(onBack)() },
        floatingActionButton = { InformesFabContent(editIndex) },
    ) { padding ->
        InformesInstalacionContent(lista, context, guardarPdf, scope, prefs, pdfPendiente, editIndex, deleteIndex)(padding)
    }

    // A placeholder is used both when the index is out of range and when the client is blank:
    // ifBlank { null } turns a blank name into null, so the same elvis handles both cases.
    deleteIndex.value?.let { i ->
        val cliente = lista.value.getOrNull(i)?.cliente?.ifBlank { null } ?: "(sin cliente)"
        ConfirmarBorrado(deleteIndex, "Eliminar informe", "¿Eliminar el informe de $cliente? No se puede deshacer.") {
            lista.value = prefs.removeInformeInstalacion(i)
            AutoSync.trasGuardar(context)
        }
    }
}

@Composable
internal fun InformeCard(
    inf: InformeInstalacion,
    onVerPdf: () -> Unit,
    onGenerarPdf: () -> Unit,
    onCompartir: () -> Unit,
    onFirmarWeb: () -> Unit,
    onVerFirmado: () -> Unit,
    onCompartirFirmado: () -> Unit,
    onCopiar: () -> Unit,
    onEditar: () -> Unit,
    onEliminar: () -> Unit,
) {
    // Open state of the PDF menu, remembered separately for each card.
    val menuPdf = remember { mutableStateOf(false) }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        // Any estado other than ESTADO_FINALIZADO, including unknown values, counts as a draft.
        InformeCardContent(
            instalacion = inf,
            esBorrador = inf.estado != InformeInstalacion.ESTADO_FINALIZADO,
            onDuplicar = onCopiar, onEdit = onEditar, onDelete = onEliminar,
            menuPdfState = menuPdf,
            onVerPdf = onVerPdf, onGuardarPdf = onGenerarPdf, onCompartirPdf = onCompartir,
            onFirmarWeb = onFirmarWeb, onVerFirmado = onVerFirmado, onCompartirFirmado = onCompartirFirmado,
        )
    }
}

// ── Formulario ────────────────────────────────────────────────────────────────

/** onGuardar recibe el informe y si hay que volver a la lista (false: borrador guardado al salir de la app). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FormularioInforme(
    inicial: InformeInstalacion?,
    onGuardar: (InformeInstalacion, Boolean) -> Unit,
    onCancelar: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { UserPreferences(context) }
    // A new report starts dated today. The field states below use remember with no keys, so they
    // are seeded only on first composition.
    val ini = inicial ?: InformeInstalacion(fecha = fechaActual())
    // Holds the report that armar copies from while editing, set by fijarOriginalRef. While it is
    // null, armar falls back to ini.
    val originalRef = remember { mutableStateOf<InformeInstalacion?>(null) }
    // Runs once. For a new report, originalRef stays null.
    LaunchedEffect(Unit) { if (inicial != null) fijarOriginalRef(inicial, originalRef) }

    val responsable = remember { mutableStateOf(ini.responsable) }
    val fecha = remember { mutableStateOf(ini.fecha) }
    val cliente = remember { mutableStateOf(ini.cliente) }
    val marca = remember { mutableStateOf(ini.marca) }
    val modelo = remember { mutableStateOf(ini.modelo) }
    val serie = remember { mutableStateOf(ini.serie) }
    val versionSoftware = remember { mutableStateOf(ini.versionSoftware) }
    val tipoActivo = remember { mutableStateOf(ini.tipoActivo) }
    val objetivo = remember { mutableStateOf(ini.objetivo) }
    val planteamiento = remember { mutableStateOf(ini.planteamiento) }
    val antecedentes = remember { mutableStateOf(ini.antecedentes) }
    val trabajos = remember { mutableStateOf(ini.trabajos) }
    val observaciones = remember { mutableStateOf(ini.observaciones) }
    val conclusiones = remember { mutableStateOf(ini.conclusiones) }
    val fotos = remember { mutableStateOf(ini.fotos) }
    val firma = remember { mutableStateOf(ini.firma) }
    val cargo = remember { mutableStateOf(ini.cargoResponsable) }
    // Keeps the raw string. The save button compares it with "FINALIZADO", and generarPdfInforme
    // compares it with ESTADO_FINALIZADO.
    val estado = remember { mutableStateOf(ini.estado) }

    // Flags for the two confirmation dialogs and the signature pad drawn at the end of this
    // function.
    val preguntaTrabajos = remember { mutableStateOf(false) }
    val preguntaConclusiones = remember { mutableStateOf(false) }
    val firmando = remember { mutableStateOf(false) }
    // Base64 of the photo shown enlarged; a non-null value opens the dialog at the end.
    val fotoAmpliada = remember { mutableStateOf<String?>(null) }
    // The Uri and File of the pending camera capture. The result callback reads the Uri and then
    // clears both.
    val fotoCamaraUri = remember { mutableStateOf<Uri?>(null) }
    val fotoCamaraFile = remember { mutableStateOf<File?>(null) }

    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = fotoCamaraUri.value
        // TakePicture reports only success, so the photo is read back from the Uri held in
        // fotoCamaraUri. A failed conversion adds nothing.
        if (ok && uri != null) uriToBase64(context, uri)?.let { fotos.value = fotos.value + FotoInforme(imagen = it) }
        // The temporary file is deleted whether or not the capture succeeded; on success its
        // content is already in fotos as base64.
        fotoCamaraFile.value?.delete()
        fotoCamaraUri.value = null
        fotoCamaraFile.value = null
    }
    // A cancelled picker returns null and leaves fotos unchanged.
    val elegirFoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uriToBase64(context, uri)?.let { fotos.value = fotos.value + FotoInforme(imagen = it) }
    }
    // A chosen image replaces the current signature.
    val elegirFirma = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uriToBase64(context, uri)?.let { firma.value = it }
    }

    // Builds the report from the current field values on top of originalRef, or on ini for a new
    // report. Fields the form does not edit, such as id and creadoEn, are therefore carried over.
    // Text fields are trimmed; fecha, tipoActivo, fotos, firma and estado are copied as they are.
    fun armar(): InformeInstalacion = (originalRef.value ?: ini).copy(
        responsable = responsable.value.trim(), fecha = fecha.value, cliente = cliente.value.trim(),
        marca = marca.value.trim(), modelo = modelo.value.trim(), serie = serie.value.trim(),
        versionSoftware = versionSoftware.value.trim(), tipoActivo = tipoActivo.value,
        objetivo = objetivo.value.trim(), planteamiento = planteamiento.value.trim(),
        antecedentes = antecedentes.value.trim(), trabajos = trabajos.value.trim(),
        observaciones = observaciones.value.trim(), conclusiones = conclusiones.value.trim(),
        fotos = fotos.value, firma = firma.value, cargoResponsable = cargo.value.trim(), estado = estado.value,
    )

    // Por partes: al pasar la app a segundo plano se guarda lo escrito como está.
    val guardarAlSalir = rememberUpdatedState { val inf = armar(); if (!inf.estaVacio()) onGuardar(inf, false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Only ON_STOP triggers the save, with salir = false so the form stays open. The observer
        // is registered once but goes through rememberUpdatedState, so it always calls the latest
        // armar and onGuardar.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) guardarAlSalir.value() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its return value is the effect's dispose result, built from the owner and the observer.
        QuitarObservadorAlDesechar(lifecycleOwner, observer)
    }
    // System back does the same as the Cancelar button and saves nothing. Only the ON_STOP path
    // writes a draft.
    BackHandler(onBack = onCancelar)

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(if (inicial == null) "Nuevo informe" else "Editar informe") },
                navigationIcon = { IconButton(onClick = onCancelar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") } },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                windowInsets = WindowInsets(left = 0.dp),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each section is a card built by SeccionInf. The section classes receive the state
            // holders and write to them directly.
            SeccionInf("Información general") { FormularioInformeResponsableFechaContent(responsable, fecha)() }
            SeccionInf("Datos del equipo") {
                FormularioInformeDatosEquipo(prefs, cliente, modelo, serie, marca, versionSoftware, tipoActivo)()
            }
            SeccionInf("Objetivo") { FormularioInformeObjetivoCampo(objetivo)() }
            SeccionInf("Antecedentes") { FormularioInformeAntecedentesCampo(antecedentes)() }
            SeccionInf("Planteamiento") { FormularioInformePlanteamientoCampo(planteamiento)() }
            // The trabajos and conclusiones sections receive their prompt flags; setting a flag
            // opens the matching dialog below.
            SeccionInf("Trabajos realizados") { FormularioInformeTrabajos(context, trabajos, preguntaTrabajos)() }
            SeccionInf("Conclusiones") {
                FormularioInformeConclusiones(context, conclusiones, marca, modelo, serie, preguntaConclusiones)()
            }
            SeccionInf("Observaciones") { FormularioInformeObservacionesCampo(observaciones)() }
            SeccionInf("Fotos") {
                FotosInformeContent(fotos, fotoAmpliada, context, tomarFoto, elegirFoto, fotoCamaraUri, fotoCamaraFile)
            }
            // The signature section receives the image picker and the firmando flag that opens
            // FirmaPadDialog below.
            SeccionInf("Firma del responsable") { CargoFirmaContent(cargo, firma, elegirFirma, firmando)() }
            SeccionInf("Estado") { FormularioInformeEstadoButtons(estado)() }
            Button(
                onClick = {
                    val inf = armar()
                    if (inf.estaVacio()) {
                        // When estaVacio is true nothing is saved and the form stays open.
                        Toast.makeText(context, "El informe está vacío: escribe algo antes de guardar", Toast.LENGTH_LONG).show()
                    } else {
                        // salir = true sends the caller back to the list after saving.
                        onGuardar(inf, true)
                        Toast.makeText(context, "Informe guardado", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { FormularioInformeGuardarButtonContent(estado)(this) }
            // Leaves without saving the latest edits. Drafts already written on ON_STOP stay in
            // storage.
            TextButton(onClick = onCancelar, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (preguntaTrabajos.value) {
        // The standard works are joined one per line, the same layout that vinetas splits for the
        // PDF.
        val sugeridos = TRABAJOS_ESTANDAR_INF.joinToString("\n")
        AlertDialog(
            onDismissRequest = { preguntaTrabajos.value = false },
            title = { Text("Trabajos estándar") },
            text = { Text("Ya hay trabajos escritos. ¿Agregar los trabajos estándar al final?") },
            confirmButton = { FormularioInformeAgregarTrabajosButtons(sugeridos, context, preguntaTrabajos, trabajos)() },
        )
    }
    if (preguntaConclusiones.value) {
        // Recomputed from the current marca, modelo and serie on each recomposition while the
        // prompt is open.
        val sugerida = generarConclusionInf(marca.value, modelo.value, serie.value)
        // Tapping outside only clears the flag and leaves the conclusion unchanged.
        AlertDialog(
            onDismissRequest = { preguntaConclusiones.value = false },
            title = { Text("Conclusión") },
            text = { Text("Ya hay una conclusión escrita. ¿Reemplazarla por la generada o agregarla al final?") },
            confirmButton = { FormularioInformeReemplazarConclusionButton(sugerida, context, conclusiones, preguntaConclusiones)() },
            dismissButton = { FormularioInformeAgregarConclusionButtons(sugerida, context, preguntaConclusiones, conclusiones)() },
        )
    }
    // A finished drawing replaces firma, the same as a picked image does.
    if (firmando.value) FirmaPadDialog(onListo = { firma.value = it; firmando.value = false }, onCancelar = { firmando.value = false })
    // The base64 is decoded again on each recomposition. If decoding fails, the dialog stays
    // empty, because FormularioInformeFotoAmpliada draws nothing for null.
    fotoAmpliada.value?.let { b64 ->
        Dialog(onDismissRequest = { fotoAmpliada.value = null }) { FormularioInformeFotoAmpliada(base64ToBitmap(b64), fotoAmpliada)() }
    }
}

@Composable
private fun SeccionInf(titulo: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SeccionTituloInfContent(titulo)()
            content()
        }
    }
}

// ── Campos del formulario ─────────────────────────────────────────────────────

internal val AZUL_TEXTO_INF = Color(0xFF1F4E79)

@Composable
internal fun CampoTextoInf(valor: String, onValor: (String) -> Unit, etiqueta: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(value = valor, onValueChange = onValor, label = { Text(etiqueta) }, singleLine = true, modifier = modifier)
}

@Composable
internal fun CampoMultilinea(valor: String, onValor: (String) -> Unit, placeholder: String, lineas: Int) {
    // minLines sets only the starting height; the field grows as text is added.
    OutlinedTextField(
        value = valor, onValueChange = onValor, placeholder = { Text(placeholder) },
        minLines = lineas, modifier = Modifier.fillMaxWidth(),
    )
}

/** Campo de solo lectura; al tocarlo abre la lista de opciones (CampoSelectorInfSurface). */
@Composable
internal fun CampoSelectorInf(valor: String, onValor: (String) -> Unit, etiqueta: String, opciones: List<String>, modifier: Modifier = Modifier.fillMaxWidth()) {
    val abierto = remember { mutableStateOf(false) }
    // Text state passed to CampoSelectorInfSurface and reset to empty each time the dialog opens.
    val texto = remember { mutableStateOf("") }
    val interaccion = remember { MutableInteractionSource() }
    // The field is read-only, so taps are picked up from its interaction stream; AbrirAlSoltar
    // receives the abierto flag.
    LaunchedEffect(interaccion) { interaccion.interactions.collect(AbrirAlSoltar(abierto)) }
    OutlinedTextField(
        value = valor, onValueChange = {}, readOnly = true, label = { Text(etiqueta) },
        singleLine = true, interactionSource = interaccion, modifier = modifier,
    )
    if (abierto.value) {
        // This effect sits inside the if, so it leaves composition when the dialog closes and runs
        // again each time abierto becomes true.
        LaunchedEffect(Unit) { texto.value = "" }
        Dialog(onDismissRequest = { abierto.value = false }) {
            CampoSelectorInfSurface(etiqueta, opciones, texto, onValor, abierto)
        }
    }
}

/** Campo de fecha "dd/MM/yyyy": al tocarlo abre el calendario. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CampoFechaInf(valor: String, onValor: (String) -> Unit, etiqueta: String) {
    val mostrar = remember { mutableStateOf(false) }
    val interaccion = remember { MutableInteractionSource() }
    LaunchedEffect(interaccion) { interaccion.interactions.collect(CampoFechaCollector(mostrar)) }
    OutlinedTextField(
        value = valor, onValueChange = {}, readOnly = true, label = { Text(etiqueta) },
        singleLine = true, interactionSource = interaccion, modifier = Modifier.fillMaxWidth(),
    )
    if (mostrar.value) {
        // The formatter uses UTC to match the DatePicker, whose selected millis are midnight UTC.
        // With the device zone, a zone west of UTC would format the day before the chosen one.
        val formato = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") } }
        // A value that does not parse, such as an empty field, starts the picker with no selection
        // instead of throwing.
        val estadoFecha = rememberDatePickerState(initialSelectedDateMillis = runCatching { formato.parse(valor)?.time }.getOrNull())
        // Pressing Aceptar with nothing selected only closes the dialog, and the field keeps its
        // old value.
        DatePickerDialog(
            onDismissRequest = { mostrar.value = false },
            confirmButton = {
                TextButton(onClick = {
                    estadoFecha.selectedDateMillis?.let { onValor(formato.format(Date(it))) }
                    mostrar.value = false
                }) { Text("Aceptar") }
            },
            dismissButton = { TextButton(onClick = { mostrar.value = false }) { Text("Cancelar") } },
        ) { DatePicker(state = estadoFecha) }
    }
}

// Lecturas y escrituras del estado que reciben las secciones del formulario.
internal fun formularioInformeObjetivo(s: MutableState<String>) = s.value
internal fun setFormularioInformeObjetivo(s: MutableState<String>, v: String) { s.value = v }
internal fun formularioInformeAntecedentes(s: MutableState<String>) = s.value
internal fun setFormularioInformeAntecedentes(s: MutableState<String>, v: String) { s.value = v }
internal fun formularioInformePlanteamiento(s: MutableState<String>) = s.value
internal fun setFormularioInformePlanteamiento(s: MutableState<String>, v: String) { s.value = v }
internal fun formularioInformeTrabajos(s: MutableState<String>) = s.value
internal fun setFormularioInformeTrabajos(s: MutableState<String>, v: String) { s.value = v }
internal fun formularioInformeObservaciones(s: MutableState<String>) = s.value
internal fun setFormularioInformeObservaciones(s: MutableState<String>, v: String) { s.value = v }
internal fun formularioInformeConclusiones(s: MutableState<String>) = s.value
internal fun setFormularioInformeConclusiones(s: MutableState<String>, v: String) { s.value = v }
internal fun formularioInformeMarca(s: MutableState<String>) = s.value
internal fun formularioInformeModelo(s: MutableState<String>) = s.value
internal fun formularioInformeSerie(s: MutableState<String>) = s.value
internal fun setFormularioInformePreguntaTrabajos(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setFormularioInformePreguntaConclusiones(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** Actividades habituales de una instalación; "Generar trabajos estándar" las pone una por línea. */
internal val TRABAJOS_ESTANDAR_INF = listOf(
    "Verificación de las condiciones del ambiente de instalación (espacio, ventilación e iluminación).",
    "Verificación de la instalación eléctrica y de la puesta a tierra.",
    "Desembalaje e inspección visual del equipo y sus accesorios.",
    "Ensamblaje, ubicación y conexión del equipo.",
    "Encendido del equipo y verificación del arranque del sistema.",
    "Configuración de parámetros y pruebas de funcionamiento.",
    "Capacitación al personal usuario en el uso del equipo.",
    "Entrega del equipo operativo al área usuaria.",
)

/** Conclusión de plantilla sobre el equipo instalado; las partes vacías se omiten. */
internal fun generarConclusionInf(marca: String, modelo: String, serie: String): String {
    val equipo = listOf(marca.trim(), modelo.trim()).filter { it.isNotBlank() }.joinToString(" ")
    // Blank parts are left out. Marca M, a blank modelo and serie S1 give "Se realizó la
    // instalación del equipo M, con número de serie S1." followed by the fixed sentence.
    val descripcion = buildString {
        append("Se realizó la instalación del equipo")
        if (equipo.isNotBlank()) append(" $equipo")
        if (serie.isNotBlank()) append(", con número de serie ${serie.trim()}")
    }
    return "$descripcion. El equipo quedó operativo y funcionando correctamente, de acuerdo con las " +
        "especificaciones del fabricante, y se entregó al área usuaria."
}

// ── PDF PM-ST-012 ─────────────────────────────────────────────────────────────

private fun nombrePdfInforme(inf: InformeInstalacion): String {
    // Every run of characters outside A–Z, a–z and 0–9 becomes one underscore, and underscores at
    // either end are dropped. For example, "Centro Médico Norte" becomes "Centro_M_dico_Norte".
    val cliente = inf.cliente.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').ifBlank { "informe" }
    // Slashes in the date become dashes, so dd/MM/yyyy turns into dd-MM-yyyy and the name contains
    // no path separators.
    return "PM-ST-012_${cliente}_${inf.fecha.replace("/", "-")}.pdf"
}

/**
 * The generator is passed as a lambda rather than as bytes, so pdfEnCache decides when the PDF is
 * built.
 */
internal fun verPdfInforme(context: Context, inf: InformeInstalacion) =
    pdfEnCache(context, nombrePdfInforme(inf), abrir = true) { generarPdfInforme(context, inf) }

internal fun compartirPdfInforme(context: Context, inf: InformeInstalacion) =
    pdfEnCache(context, nombrePdfInforme(inf), abrir = false) { generarPdfInforme(context, inf) }

/** Deja el PDF pendiente y abre el selector de destino; el launcher de la pantalla lo escribe. */
internal fun generarYGuardar(
    context: Context,
    guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    pdfPendiente: MutableState<ByteArray?>,
    inf: InformeInstalacion,
) = guardarPdfComo(context, guardarPdf, pdfPendiente, nombrePdfInforme(inf)) { generarPdfInforme(context, inf) }

/** Dibuja el informe en páginas A4 (595x842 pt) y devuelve el PDF. */
internal fun generarPdfInforme(@Suppress("UNUSED_PARAMETER") context: Context, inf: InformeInstalacion): ByteArray {
    // Every estado except ESTADO_FINALIZADO gets the draft mark. The first seccion call opens page
    // one through espacio.
    val hojas = HojasPdfInforme(borrador = inf.estado != InformeInstalacion.ESTADO_FINALIZADO)
    hojas.seccion("Información general")
    // The overridden campo prints "-" for blank values, so the general and equipment fields always
    // appear, unlike the optional sections below.
    hojas.campo("Responsable", inf.responsable)
    hojas.campo("Fecha", inf.fecha)
    hojas.campo("Cliente", inf.cliente)
    hojas.seccion("Datos del equipo")
    hojas.campo("Marca", inf.marca)
    hojas.campo("Modelo", inf.modelo)
    hojas.campo("Número de serie", inf.serie)
    hojas.campo("Versión software", inf.versionSoftware)
    hojas.campo("Tipo del activo", inf.tipoActivo)
    // Prose sections are trimmed and wrapped as one paragraph; list-like sections go through
    // vinetas, one bullet per line.
    if (inf.objetivo.isNotBlank()) { hojas.seccion("Objetivo"); hojas.parrafo(inf.objetivo.trim()) }
    if (inf.antecedentes.isNotBlank()) { hojas.seccion("Antecedentes"); hojas.vinetas(inf.antecedentes) }
    if (inf.planteamiento.isNotBlank()) { hojas.seccion("Planteamiento"); hojas.parrafo(inf.planteamiento.trim()) }
    if (inf.trabajos.isNotBlank()) { hojas.seccion("Trabajos realizados"); hojas.vinetas(inf.trabajos) }
    if (inf.conclusiones.isNotBlank()) { hojas.seccion("Conclusiones"); hojas.parrafo(inf.conclusiones.trim()) }
    if (inf.observaciones.isNotBlank()) { hojas.seccion("Observaciones"); hojas.vinetas(inf.observaciones) }
    if (inf.fotos.isNotEmpty()) {
        // El título baja con la primera foto si ella no cabe en la página.
        hojas.seccion("Registro fotográfico", hojas.altoPrimeraFoto(inf.fotos, 360f, 300f)?.plus(20f) ?: 16f)
        inf.fotos.forEachIndexed { i, foto ->
            base64ToBitmap(foto.imagen)?.let { hojas.imagen(it, 360f, 300f, 20f, 4f) }
            // With a pie of "Vista frontal", the second photo reads "Fig 2: Vista frontal"; with a
            // blank pie it reads just "Fig 2".
            hojas.parrafo(("Fig ${i + 1}" + if (foto.pie.isNotBlank()) ": ${foto.pie}" else "").trim(), centrado = true)
            hojas.hueco(8f)
        }
    }
    // The signature block is drawn even without a signature image, and the name falls back to
    // "Responsable".
    hojas.firma(base64ToBitmap(inf.firma), inf.responsable, inf.cargoResponsable)
    return hojas.terminar()
}

/** Hojas del informe: encabezado en cada página; número de página y "BORRADOR" al cerrarla. */
private class HojasPdfInforme(private val borrador: Boolean) : HojasPdf() {
    private val tituloInf = Paint(negrita).apply { textSize = 12f; color = AZUL_TEXTO_INF.toArgb() }
    private val linea = Paint().apply { color = AZUL_TEXTO_INF.toArgb(); strokeWidth = 1f }

    /**
     * This replaces the base header entirely, so the base footer and draft mark are not drawn when
     * the page opens; both are drawn in alCerrar instead.
     */
    override fun alAbrir(c: Canvas) {
        val cabecera = Paint(negrita).apply { textSize = 14f; color = AZUL_TEXTO_INF.toArgb() }
        c.drawText("INFORME DE INSTALACIÓN", margen, margen + 14f, cabecera)
        val codigo = Paint(negrita).apply { textAlign = Paint.Align.RIGHT }
        c.drawText("PM-ST-012", 595 - margen, margen + 14f, codigo)
        c.drawLine(margen, margen + 22f, 595 - margen, margen + 22f, linea)
        // Content starts 18 pt below the header rule, which is drawn at margen + 22.
        y = margen + 40f
    }

    override fun alCerrar(c: Canvas) {
        val pie = Paint(texto).apply { textSize = 8f; textAlign = Paint.Align.RIGHT }
        c.drawText("Página $numero", 595 - margen, 842 - 20f, pie)
        // Drawn after all other content, so the mark lies over the text and photos.
        if (borrador) marcaBorrador(c, 110f, android.graphics.Color.argb(60, 200, 0, 0), 595 / 2f, 40f)
    }

    /** Deja [h] puntos en blanco; si no caben, pasa a la página siguiente. */
    fun hueco(h: Float) {
        // If espacio opened a new page, y is already at the top and the gap is not added, so a
        // page never begins with blank space.
        val antes = numero
        espacio(h)
        if (numero == antes) y += h
    }

    /** Título de sección; [siguiente] = alto de lo que sigue, para no dejar el título solo al pie. */
    fun seccion(t: String, siguiente: Float = 16f) {
        // The title and its rule take 32 pt. siguiente keeps 16 pt more free, so at least one line
        // follows on the same page.
        espacio(24f + siguiente)
        y += 8f
        canvas.drawText(t.uppercase(Locale.ROOT), margen, y + 12f, tituloInf)
        canvas.drawLine(margen, y + 16f, 595 - margen, y + 16f, linea)
        y += 24f
    }

    override fun campo(etiqueta: String, valor: String) {
        // Values wrap in a column that starts 130 pt to the right of the margin, and the label is
        // drawn only on the first wrapped line.
        envolver(valor.ifBlank { "-" }, texto, ancho - 130f).forEachIndexed { i, r ->
            espacio(14f)
            if (i == 0) canvas.drawText("$etiqueta:", margen, y + 10f, negrita)
            canvas.drawText(r, margen + 130f, y + 10f, texto)
            y += 14f
        }
    }

    /** Una viñeta por línea no vacía. */
    fun vinetas(t: String) {
        // A leading bullet or dash is stripped so existing bullets are not doubled: "- Limpieza"
        // prints as a single bullet reading "Limpieza". Blank lines are dropped.
        t.lines().map { it.trim().removePrefix("•").removePrefix("-").trim() }.filter { it.isNotBlank() }.forEach { l ->
            envolver(l, texto, ancho - 14f).forEachIndexed { i, r ->
                espacio(14f)
                if (i == 0) canvas.drawText("•", margen + 2f, y + 10f, texto)
                canvas.drawText(r, margen + 14f, y + 10f, texto)
                y += 14f
            }
        }
    }

    /** Firma sobre una línea, con el nombre y el cargo debajo. */
    fun firma(bmp: Bitmap?, nombre: String, cargo: String) {
        // 130 pt equals the 20-pt gap plus the 74-pt image area plus 36 pt of text, so the whole
        // block always stays on one page.
        espacio(130f)
        y += 20f
        val centro = 595 / 2f
        if (bmp != null) {
            // The image fits within 200×70 and rests on the line: its bottom is at y + 70, leaving
            // 4 pt above the rule.
            val escala = minOf(200f / bmp.width, 70f / bmp.height)
            val w = bmp.width * escala
            val h = bmp.height * escala
            canvas.drawBitmap(bmp, null, RectF(centro - w / 2, y + 70f - h, centro + w / 2, y + 70f), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        y += 74f
        canvas.drawLine(centro - 110f, y, centro + 110f, y, Paint(texto).apply { strokeWidth = 0.8f })
        val centrado = Paint(negrita).apply { textAlign = Paint.Align.CENTER }
        canvas.drawText(nombre.ifBlank { "Responsable" }, centro, y + 14f, centrado)
        canvas.drawText(cargo, centro, y + 28f, Paint(texto).apply { textAlign = Paint.Align.CENTER })
        y += 36f
    }
}

// ── Firma en el servidor (informes de instalación y de preinstalación) ───────

internal fun firmarEnWeb(context: Context, scope: CoroutineScope, inf: InformeInstalacion) =
    firmarEnServidor(context, scope, inf.id) { c, id -> SyncManager.firmarInformeInstalacion(c, id) }

/**
 * Both overloads differ only in the SyncManager call; the id check and the toast handling are in
 * firmarEnServidor.
 */
internal fun firmarEnWeb(context: Context, scope: CoroutineScope, inf: InformePreinstalacion) =
    firmarEnServidor(context, scope, inf.id) { c, id -> SyncManager.firmarInformePreinstalacion(c, id) }

/**
 * The file name includes the report type and the id, so installation and preinstallation downloads
 * never share a file.
 */
internal fun abrirOCompartirFirmado(context: Context, scope: CoroutineScope, inf: InformeInstalacion, abrir: Boolean) =
    descargarFirmado(context, scope, inf.id, "informe_instalacion_${inf.id}_firmado.pdf", abrir) { c, id ->
        SyncManager.descargarPdfFirmadoInstalacion(c, id)
    }

internal fun abrirOCompartirFirmado(context: Context, scope: CoroutineScope, inf: InformePreinstalacion, abrir: Boolean) =
    descargarFirmado(context, scope, inf.id, "informe_preinstalacion_${inf.id}_firmado.pdf", abrir) { c, id ->
        SyncManager.descargarPdfFirmadoPreinstalacion(c, id)
    }

private const val SIN_SINCRONIZAR = "Sincroniza primero el informe: aún no está en el servidor"

private fun firmarEnServidor(
    context: Context, scope: CoroutineScope, id: Long,
    firmar: suspend (Context, Long) -> FirmarResponse,
) {
    // An id of 0 is treated as not yet synced, and nothing is sent.
    if (id == 0L) { Toast.makeText(context, SIN_SINCRONIZAR, Toast.LENGTH_LONG).show(); return }
    // Runs on Main so the toast after the call can be shown without switching threads.
    scope.launch(Dispatchers.Main) {
        val mensaje = try {
            val r = firmar(context, id)
            // When ok is true but firmadoPor is null, the signer shows as "?". A missing firmadoEn
            // drops the " el …" part.
            if (r.ok) "Firmado por ${r.firmadoPor ?: "?"}" + (r.firmadoEn?.let { " el $it" } ?: "")
            else "El servidor no firmó el informe"
        } catch (e: Exception) {
            // Any exception becomes a toast showing its message, or a generic text when the
            // message is null.
            e.message ?: "No se pudo firmar el informe"
        }
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show()
    }
}

private fun descargarFirmado(
    context: Context, scope: CoroutineScope, id: Long, nombre: String, abrir: Boolean,
    descargar: suspend (Context, Long) -> ByteArray,
) {
    if (id == 0L) { Toast.makeText(context, SIN_SINCRONIZAR, Toast.LENGTH_LONG).show(); return }
    scope.launch(Dispatchers.Main) {
        try {
            val bytes = descargar(context, id)
            // The file is created and written only after the download finishes. The write runs on
            // IO, and opening or sharing happens back on Main.
            val archivo = archivoCompartido(context, nombre)
            withContext(Dispatchers.IO) { archivo.writeBytes(bytes) }
            if (abrir) abrirArchivo(context, archivo, "application/pdf") else compartirArchivo(context, archivo, "application/pdf")
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "No se pudo descargar el PDF firmado", Toast.LENGTH_LONG).show()
        }
    }
}
