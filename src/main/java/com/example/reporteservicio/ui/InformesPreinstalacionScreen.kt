/*
 * Shows a list of preinstallation reports kept in UserPreferences, and swaps in a full-screen form
 * when `editIndex` is set. The form keeps every field in its own state, seeded from `base`.
 * `guardarYSalir` puts the fields back together and hands the report to the screen's `onGuardar`
 * on three paths: the toolbar button, system back and ON_STOP. Photos come in through
 * activity-result launchers: `destinoFoto` records which point or detail the next image belongs to
 * before the picker or camera opens. The same report data also feeds `generarConclusionesPre` and
 * `generarPdfPreinstalacion`, which lay out the PM-ST-012 PDF on `HojasPdf` pages.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.PuntoPreinstalacion
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.SyncManager
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

// ── Pantalla de informes de preinstalación (PM-ST-012) ───────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InformesPreinstalacionScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    // Preferences and the loaded list are remembered, so they are created or read once per entry
    // into composition, not on every recomposition.
    val context = LocalContext.current
    val prefs = remember { UserPreferences(context) }
    // The list is the screen's working copy: every add, update or remove replaces it with the list
    // that the preferences call returns.
    val lista = remember { mutableStateOf(prefs.getInformesPreinstalacion()) }
    // Reading the value during composition subscribes this screen to it, so each new sync
    // timestamp recomposes and re-keys the effect below.
    val ultimaSync = SyncManager.ultimaSyncVisible.value
    // Un sync puede reescribir los informes (ids del servidor): se recargan.
    LaunchedEffect(ultimaSync) { lista.value = prefs.getInformesPreinstalacion() }
    // null = listado, -1 = informe nuevo, 0.. = índice en lista.value.
    val editIndex = remember { mutableStateOf<Int?>(null) }
    // Index of the report waiting for delete confirmation; null means no dialog is shown.
    val deleteIndex = remember { mutableStateOf<Int?>(null) }
    // Bytes of a generated PDF held between generating it and the save-as result, shared with
    // `rememberGuardarPendiente` and `generarYGuardar`.
    val pdfPendiente = remember { mutableStateOf<ByteArray?>(null) }
    val scope = rememberCoroutineScope()
    // The launcher returned here is passed down to the cards' "save PDF" action together with
    // `pdfPendiente`.
    val guardarPdf = rememberGuardarPendiente(context, pdfPendiente)

    // Read once per composition; while it is non-null, only the form is composed.
    val idx = editIndex.value
    if (idx != null) {
        // El informe con que se abrió el formulario; un informe nuevo empieza en blanco.
        val inicial = remember { lista.value.getOrNull(idx) ?: InformePreinstalacion() }
        // `onGuardar` reads `editIndex` again instead of `idx`, because an earlier save of a new
        // report may have moved the index from -1 to a real position. A report equal to the stored
        // one, or an empty one, is never written and shows no toast; only `salir` closes the form.
        FormularioPreinstalacion(
            inicial = inicial,
            prefs = prefs,
            onGuardar = { inf, msg, salir ->
                val i = editIndex.value ?: -1
                val actual = lista.value.getOrNull(i)
                if (inf != actual && !inf.estaVacio()) {
                    // Example: editing index 2 writes the form's report at index 2, but with the
                    // stored `id` and `creadoEn` in place of whatever the form carried.
                    if (actual != null) {
                        // Se conservan el id del servidor y la fecha de creación de lo guardado.
                        lista.value = prefs.updateInformePreinstalacion(i, inf.copy(id = actual.id, creadoEn = actual.creadoEn))
                    } else {
                        // Reached for a new report, where `i` is -1 and `actual` is null.
                        lista.value = prefs.addInformePreinstalacion(inf)
                        // Los siguientes guardados de este formulario actualizan el mismo informe.
                        if (editIndex.value != null) editIndex.value = lista.value.size - 1
                    }
                    // Called after every persisted change, including deletes below, so the sync
                    // trigger always follows the local write.
                    AutoSync.trasGuardar(context)
                    // ON_STOP saves pass an empty message, so only explicit saves show a toast.
                    if (msg.isNotBlank()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
                if (salir) editIndex.value = null
            }
        )
        // Returning here keeps the list Scaffold and the delete dialog out of composition while
        // the form is open.
        return
    }

    // The FAB opens the form with -1, which the form treats as a new, blank report.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Informes de preinstalación") },
                navigationIcon = { InformesPreinstalacionBackButtonIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { editIndex.value = -1 }, content = InformesPreinstalacionNuevoInformeIcon)
        }
    ) { innerPadding ->
        PreinstalacionContent(innerPadding, lista, context, guardarPdf, scope, prefs, pdfPendiente, editIndex, deleteIndex)
    }

    // Confirmación de borrado.
    deleteIndex.value?.let { i ->
        val inf = lista.value.getOrNull(i)
        // The client name falls back to an empty string if the index no longer exists in the list.
        ConfirmarBorrado(deleteIndex, "Eliminar informe", "¿Eliminar el informe de ${inf?.cliente ?: ""}? No se puede deshacer.") {
            // Removal goes by index, so `i` must still point at the report shown in the dialog.
            lista.value = prefs.removeInformePreinstalacion(i)
            AutoSync.trasGuardar(context)
        }
    }
}

// ── Tarjeta del listado ───────────────────────────────────────────────────────

@Composable
internal fun PreinstalacionCard(
    preinstalacion: InformePreinstalacion,
    onAbrirEnApp: () -> Unit,
    onGenerarPdf: () -> Unit,
    onCompartirPdf: () -> Unit,
    onFirmar: () -> Unit,
    onAbrirFirmado: () -> Unit,
    onCompartirFirmado: () -> Unit,
    onCopiar: () -> Unit,
    onEditar: () -> Unit,
    onEliminar: () -> Unit
) {
    // Whether the PDF menu is expanded, shared with `PreinstalacionMenuContent`, which receives
    // the same state object.
    val menuPdf = remember { mutableStateOf(false) }
    // Any estado other than exactly "FINALIZADO", blank included, is shown as a draft.
    val esBorrador = preinstalacion.estado != "FINALIZADO"
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(preinstalacion.cliente.ifBlank { "(sin cliente)" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining; marca "A", blank modelo and serie "7" give
            // "A · 7", and all three blank hide the line.
            val equipo = listOf(preinstalacion.marca, preinstalacion.modelo, preinstalacion.serie).filter { it.isNotBlank() }.joinToString(" · ")
            if (equipo.isNotBlank()) Text(equipo, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (esBorrador) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.primaryContainer
                ) { EstadoPreinstalacion(esBorrador) }
                // Counts the photos of each point plus the photos of all its details; a point with
                // 2 photos and one detail with 1 adds 3.
                val nFotos = preinstalacion.puntos.sumOf { p -> p.fotos.size + p.detalles.sumOf { it.fotos.size } }
                // The prefix is added even when the list is empty, so the row always shows " · ".
                // Example: fecha F with one photo reads " · F · 1 foto", and three photos read "3
                // fotos".
                Text(
                    listOf(preinstalacion.fecha, if (nFotos > 0) "$nFotos foto${if (nFotos == 1) "" else "s"}" else "")
                        .filter { it.isNotBlank() }.joinToString(" · ", prefix = " · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    // The PDF icon only opens the menu; each PDF action is chosen inside it.
                    IconButton(onClick = { menuPdf.value = true }) { Icon(Icons.Default.PictureAsPdf, contentDescription = "PDF") }
                    DropdownMenu(expanded = menuPdf.value, onDismissRequest = { menuPdf.value = false }) {
                        PreinstalacionMenuContent(
                            onVerPdf = onAbrirEnApp,
                            onGuardarPdf = onGenerarPdf,
                            onCompartirPdf = onCompartirPdf,
                            onFirmarWeb = onFirmar,
                            onVerFirmado = onAbrirFirmado,
                            onCompartirFirmado = onCompartirFirmado,
                            menuPdf = menuPdf
                        )
                    }
                }
                // The weighted spacer pushes copy, edit and delete to the right end of the row.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onCopiar) { Icon(Icons.Default.ContentCopy, contentDescription = "Copiar") }
                IconButton(onClick = onEditar) { Icon(Icons.Default.Edit, contentDescription = "Editar") }
                IconButton(onClick = onEliminar) { Icon(Icons.Default.Delete, contentDescription = "Eliminar") }
            }
        }
    }
}

// ── Formulario ────────────────────────────────────────────────────────────────

@Composable
internal fun FormularioPreinstalacion(
    inicial: InformePreinstalacion,
    onGuardar: (InformePreinstalacion, String, Boolean) -> Unit,
    prefs: UserPreferences
) {
    // The context is used for toasts, image decoding and the lifecycle-bound save.
    val context = LocalContext.current
    // Un informe nuevo parte del responsable, la fecha de hoy, los textos por defecto y los puntos estándar.
    val base = remember {
        // `estaVacio` decides whether this is a new report. This `remember` has no key, so `base`
        // stays fixed for as long as the form is open.
        if (!inicial.estaVacio()) inicial
        else inicial.copy(
            responsable = prefs.name ?: "",
            fecha = fechaActual(),
            objetivo = InformePreinstalacion.OBJETIVO_POR_DEFECTO,
            planteamiento = InformePreinstalacion.PLANTEAMIENTO_POR_DEFECTO,
            puntos = PuntoPreinstalacion.plantillaEstandar()
        )
    }
    // Read once on entry; technical sheets added elsewhere while the form is open are not picked
    // up.
    val fichas = remember { prefs.getFichasTecnicas() }
    // Each field is separate state seeded from `base`; `guardarYSalir` copies them back onto
    // `base`, so any field left out of that copy is never saved.
    val responsable = remember { mutableStateOf(base.responsable) }
    val fecha = remember { mutableStateOf(base.fecha) }
    val cliente = remember { mutableStateOf(base.cliente) }
    val numeroVisitas = remember { mutableStateOf(base.numeroVisitas) }
    val marca = remember { mutableStateOf(base.marca) }
    val modelo = remember { mutableStateOf(base.modelo) }
    val serie = remember { mutableStateOf(base.serie) }
    val estadoEquipo = remember { mutableStateOf(base.estadoEquipo) }
    val objetivo = remember { mutableStateOf(base.objetivo) }
    val planteamiento = remember { mutableStateOf(base.planteamiento) }
    val puntos = remember { mutableStateOf(base.puntos) }
    val consideraciones = remember { mutableStateOf(base.consideracionesIngreso) }
    val conclusiones = remember { mutableStateOf(base.conclusiones) }
    val fichaModelo = remember { mutableStateOf(base.fichaModelo) }
    val firma = remember { mutableStateOf(base.firma) }
    val cargo = remember { mutableStateOf(base.cargoResponsable) }
    val estado = remember { mutableStateOf(base.estado) }
    // Base64 of the photo shown enlarged; blank means no dialog.
    val fotoAmpliada = remember { mutableStateOf("") }
    // Pair of point index and detail index (-1 for the point itself) for the image now being
    // picked; it is cleared after every result, including a failed one.
    val destinoFoto = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Camera target URI and file, kept in state so the result callback can read the file after the
    // camera returns.
    val fotoCamaraUri = remember { mutableStateOf<Uri?>(null) }
    val fotoCamaraFile = remember { mutableStateOf<File?>(null) }
    // Shows the replace/append dialog for generated conclusions.
    val preguntaConclusiones = remember { mutableStateOf(false) }
    // Shows the signature pad dialog.
    val firmando = remember { mutableStateOf(false) }

    // La foto va al punto (detalle -1) o al detalle que se anotó en destinoFoto al pedirla.
    val agregarFoto: (String?) -> Unit = { b64 ->
        val destino = destinoFoto.value
        if (b64 == null) {
            // The destination is still cleared below, so a failed read never leaves a stale target
            // for the next image.
            Toast.makeText(context, "No se pudo leer la imagen", Toast.LENGTH_SHORT).show()
        } else if (destino != null) {
            // Example: (1, -1) appends to point 1's own photos; (1, 2) appends to detail 2 of
            // point 1.
            val (pi, di) = destino
            val m = puntos.value.toMutableList()
            // An index out of range adds nothing and fails silently.
            val p = m.getOrNull(pi)
            if (p != null) {
                // A detail index that matches no detail leaves every detail unchanged, so the
                // photo is dropped.
                m[pi] = if (di < 0) p.copy(fotos = p.fotos + FotoInforme(b64))
                else p.copy(detalles = p.detalles.mapIndexed { i, d -> if (i == di) d.copy(fotos = d.fotos + FotoInforme(b64)) else d })
                // A new list is assigned instead of mutating in place, so Compose sees the change.
                puntos.value = m
            }
        }
        destinoFoto.value = null
    }
    // On success the file is turned into base64 first; after that it is deleted and both camera
    // states are reset, whether or not the capture succeeded.
    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val archivo = fotoCamaraFile.value
        if (ok && archivo != null) agregarFoto(uriToBase64(context, Uri.fromFile(archivo))) else destinoFoto.value = null
        archivo?.delete()
        fotoCamaraUri.value = null
        fotoCamaraFile.value = null
    }
    // A cancelled pick returns a null URI, which only clears the destination.
    val elegirFoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) agregarFoto(uriToBase64(context, uri)) else destinoFoto.value = null
    }
    // A cancelled signature pick leaves the current signature untouched.
    val elegirFirma = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val b64 = uriToBase64(context, uri)
            if (b64 != null) firma.value = b64
            else Toast.makeText(context, "No se pudo leer la imagen", Toast.LENGTH_SHORT).show()
        }
    }

    // Al pasar la app a segundo plano, lo avanzado se guarda como está (sin salir).
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner removes the old observer and
    // registers a new one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // `salir = false` keeps the form open and sends an empty message, so backgrounding
                // saves silently.
                guardarYSalir(onGuardar, base, inicial, responsable, fecha, cliente, numeroVisitas, marca, modelo, serie, estadoEquipo, objetivo, planteamiento, puntos, consideraciones, conclusiones, fichaModelo, firma, cargo, estado, salir = false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is the last expression of the effect block and so serves as the effect's
        // dispose handler.
        FormularioPreinstalacionDisposable(lifecycleOwner, observer)
    }
    // System back saves and closes, the same way as the toolbar save button.
    BackHandler {
        guardarYSalir(onGuardar, base, inicial, responsable, fecha, cliente, numeroVisitas, marca, modelo, serie, estadoEquipo, objetivo, planteamiento, puntos, consideraciones, conclusiones, fichaModelo, firma, cargo, estado)
    }

    Scaffold(
        topBar = {
            FormularioPreinstalacionBarra(inicial, onGuardar, base, responsable, fecha, cliente, numeroVisitas, marca, modelo, serie, estadoEquipo, objetivo, planteamiento, puntos, consideraciones, conclusiones, fichaModelo, firma, cargo, estado)
        }
    ) { innerPadding ->
        FormularioPreinstalacionContent(
            innerPadding, inicial, onGuardar, base, responsable, fecha, prefs, fichas, cliente, numeroVisitas,
            modelo, serie, marca, estadoEquipo, fichaModelo, objetivo, planteamiento, puntos, context, fotoAmpliada,
            tomarFoto, elegirFoto, destinoFoto, fotoCamaraUri, fotoCamaraFile, consideraciones, conclusiones,
            preguntaConclusiones, cargo, firma, elegirFirma, firmando, estado
        )
    }

    // Full-size view of a tapped photo; both tapping the image and dismissing clear it.
    if (fotoAmpliada.value.isNotBlank()) {
        Dialog(onDismissRequest = { fotoAmpliada.value = "" }) {
            // Keyed on the base64 value, so each photo is decoded once rather than on every
            // recomposition.
            val bmp = remember(fotoAmpliada.value) { base64ToBitmap(fotoAmpliada.value) }
            // If decoding fails, the dialog has no content but can still be dismissed.
            bmp?.let {
                Image(
                    it.asImageBitmap(),
                    contentDescription = "Foto ampliada",
                    modifier = Modifier.fillMaxWidth().clickable { fotoAmpliada.value = "" },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
    // A finished pad result replaces the signature and closes the pad; cancelling only closes it.
    if (firmando.value) FirmaPadDialog(onListo = { firma.value = it; firmando.value = false }, onCancelar = { firmando.value = false })
    if (preguntaConclusiones.value) {
        // Recomputed on each recomposition while the dialog is open, so it reflects the current
        // points and model.
        val generadas = generarConclusionesPre(puntos.value, marca.value, modelo.value)
        AlertDialog(
            onDismissRequest = { preguntaConclusiones.value = false },
            title = { Text("Conclusiones") },
            text = { Text("Ya hay conclusiones escritas. ¿Reemplazarlas por las generadas desde los puntos, o agregarlas al final?") },
            confirmButton = {
                TextButton(onClick = { conclusiones.value = generadas; preguntaConclusiones.value = false }) { Text("Reemplazar") }
            },
            dismissButton = {
                Row {
                    // Cancel keeps the written conclusions as they are.
                    TextButton(onClick = { preguntaConclusiones.value = false }) { Text("Cancelar") }
                    // Trailing whitespace is trimmed before the newline, so "A\n\n" followed by
                    // the generated text becomes "A\n" plus that text, with no blank lines in
                    // between.
                    TextButton(onClick = {
                        conclusiones.value = conclusiones.value.trimEnd() + "\n" + generadas
                        preguntaConclusiones.value = false
                    }) { Text("Agregar") }
                }
            }
        )
    }
}

/**
 * Arma el informe con lo que hay en el formulario y lo entrega a onGuardar. Si nada cambió
 * respecto de lo que se abrió, entrega el informe inicial (uno nuevo sigue vacío y no se guarda).
 */
internal fun guardarYSalir(
    onGuardar: (InformePreinstalacion, String, Boolean) -> Unit,
    base: InformePreinstalacion,
    inicial: InformePreinstalacion,
    responsable: MutableState<String>,
    fecha: MutableState<String>,
    cliente: MutableState<String>,
    numeroVisitas: MutableState<String>,
    marca: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    estadoEquipo: MutableState<String>,
    objetivo: MutableState<String>,
    planteamiento: MutableState<String>,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    consideraciones: MutableState<String>,
    conclusiones: MutableState<String>,
    fichaModelo: MutableState<String>,
    firma: MutableState<String>,
    cargo: MutableState<String>,
    estado: MutableState<String>,
    salir: Boolean = true
) {
    // Copying from `base` keeps every property the form does not edit, such as `id`, `creadoEn`
    // and `soluciones`, as they were.
    val inf = base.copy(
        responsable = responsable.value,
        fecha = fecha.value,
        cliente = cliente.value,
        numeroVisitas = numeroVisitas.value,
        marca = marca.value,
        modelo = modelo.value,
        serie = serie.value,
        estadoEquipo = estadoEquipo.value,
        objetivo = objetivo.value,
        planteamiento = planteamiento.value,
        puntos = puntos.value,
        consideracionesIngreso = consideraciones.value,
        conclusiones = conclusiones.value,
        fichaModelo = fichaModelo.value,
        firma = firma.value,
        cargoResponsable = cargo.value,
        estado = estado.value
    )
    // Only exits get a message; the wording depends on whether the report is marked FINALIZADO.
    val msg = if (!salir) "" else if (inf.estado == "FINALIZADO") "Informe guardado" else "Borrador guardado"
    // For an existing report `base` equals `inicial`. For a new one, a form still holding only the
    // template defaults sends the blank `inicial`, so the defaults alone never count as content.
    onGuardar(if (inf == base) inicial else inf, msg, salir)
}

/** Botón de la barra: guarda y vuelve al listado. */
@Composable
internal fun FormularioPreinstalacionAcciones(
    inicial: InformePreinstalacion,
    onGuardar: (InformePreinstalacion, String, Boolean) -> Unit,
    base: InformePreinstalacion,
    responsable: MutableState<String>,
    fecha: MutableState<String>,
    cliente: MutableState<String>,
    numeroVisitas: MutableState<String>,
    marca: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    estadoEquipo: MutableState<String>,
    objetivo: MutableState<String>,
    planteamiento: MutableState<String>,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    consideraciones: MutableState<String>,
    conclusiones: MutableState<String>,
    fichaModelo: MutableState<String>,
    firma: MutableState<String>,
    cargo: MutableState<String>,
    estado: MutableState<String>
) {
    // Uses the default `salir = true`, so the button both saves and closes the form.
    IconButton(
        onClick = { guardarYSalir(onGuardar, base, inicial, responsable, fecha, cliente, numeroVisitas, marca, modelo, serie, estadoEquipo, objetivo, planteamiento, puntos, consideraciones, conclusiones, fichaModelo, firma, cargo, estado) },
        content = InformesPreinstalacionGuardarIcon
    )
}

/**
 * `inicial` stays blank for a new report even after its first save, so the title stays "Nuevo
 * informe" until the form is reopened.
 */
@Composable
internal fun FormularioPreinstalacionTitulo(inicial: InformePreinstalacion) {
    Text(if (inicial.estaVacio()) "Nuevo informe" else "Editar informe")
}

/** Sección del formulario que se abre y cierra tocando su título. */
@Composable
internal fun SeccionPlegablePre(titulo: String, content: @Composable ColumnScope.() -> Unit) {
    // Saveable state keeps the open or closed choice across configuration changes; every section
    // starts open.
    val abierta = rememberSaveable { mutableStateOf(true) }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { abierta.value = !abierta.value }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(titulo, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Icon(
                if (abierta.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = if (abierta.value) "Contraer" else "Expandir"
            )
        }
        // A closed section's fields leave composition entirely, but their values live in the
        // form's states and are kept.
        if (abierta.value) {
            Column(
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        }
    }
}

// ── Campos del formulario ─────────────────────────────────────────────────────

/** Campo de solo lectura: al tocarlo abre la lista de opciones, con búsqueda y texto libre. */
@Composable
internal fun CampoSelectorPre(
    valor: String,
    onCambio: (String) -> Unit,
    etiqueta: String,
    opciones: List<String>,
    alTocar: (MutableState<Boolean>) -> FlowCollector<Interaction> = ::CampoSelectorPreInteractionCollector,
    lista: @Composable (MutableState<String>, MutableState<Boolean>) -> Unit = { texto, abierto ->
        CampoSelectorPreContent(etiqueta, opciones, texto, onCambio, abierto).Content()
    }
) {
    // The dialog state is passed to both the interaction collector and the list content, so either
    // one can open or close it.
    val abierto = remember { mutableStateOf(false) }
    // Keyed on `abierto`, so the search text starts empty each time the list opens or closes.
    val texto = remember(abierto.value) { mutableStateOf("") }
    val interactionSource = remember { MutableInteractionSource() }
    // Interactions from the read-only field are collected by the collector that `alTocar` builds
    // around `abierto`.
    LaunchedEffect(interactionSource) { interactionSource.interactions.collect(alTocar(abierto)) }
    // The field is read-only with a no-op `onValueChange`, so its value changes only through
    // `onCambio` from the list.
    OutlinedTextField(
        value = valor,
        onValueChange = {},
        readOnly = true,
        label = { Text(etiqueta) },
        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
        interactionSource = interactionSource,
        modifier = Modifier.fillMaxWidth()
    )
    if (abierto.value) {
        Dialog(onDismissRequest = { abierto.value = false }) {
            // The dialog surface takes 95% of the available width.
            Surface(modifier = Modifier.fillMaxWidth(0.95f), shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
                lista(texto, abierto)
            }
        }
    }
}

/**
 * The caller's modifier comes first and full width is added after it.
 */
@Composable
internal fun CampoTextoPre(valor: String, onValorChange: (String) -> Unit, etiqueta: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = valor,
        onValueChange = onValorChange,
        label = { Text(etiqueta) },
        singleLine = true,
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * `lineas` sets the minimum height; the field grows past it as text is added.
 */
@Composable
internal fun CampoMultilineaPre(valor: String, onValorChange: (String) -> Unit, etiqueta: String, lineas: Int = 2) {
    OutlinedTextField(
        value = valor,
        onValueChange = onValorChange,
        label = { Text(etiqueta) },
        minLines = lineas,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Campo de fecha "dd/MM/yyyy": al tocarlo abre el calendario. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CampoFechaPre(
    valor: String,
    onValorChange: (String) -> Unit,
    etiqueta: String,
    alTocar: (MutableState<Boolean>) -> FlowCollector<Interaction> = ::CampoFechaPreInteractionCollector
) {
    // Whether the date dialog is shown, opened through the `alTocar` collector below.
    val mostrar = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    LaunchedEffect(interactionSource) { interactionSource.interactions.collect(alTocar(mostrar)) }
    // Read-only, so the date changes only through the picker's confirm button.
    OutlinedTextField(
        value = valor,
        onValueChange = {},
        readOnly = true,
        label = { Text(etiqueta) },
        interactionSource = interactionSource,
        modifier = Modifier.fillMaxWidth()
    )
    if (mostrar.value) {
        // El DatePicker trabaja con la medianoche UTC del día.
        val inicialMillis = try {
            java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC"); isLenient = false }.parse(valor)?.time
        } catch (e: Exception) { null }
        // Created inside the `if`, so each opening starts again from the current field value.
        val estado = rememberDatePickerState(initialSelectedDateMillis = inicialMillis)
        // Confirming with no day selected closes the dialog without changing the value.
        DatePickerDialog(
            onDismissRequest = { mostrar.value = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let { onValorChange(formatFechaUtc(it)) }
                    mostrar.value = false
                }) { Text("Aceptar") }
            },
            dismissButton = { TextButton(onClick = { mostrar.value = false }) { Text("Cancelar") } }
        ) { DatePicker(state = estado) }
    }
}

/** Anota a qué punto (y detalle; -1 = el punto mismo) va la foto y abre la cámara. */
internal fun abrirCamaraPara(
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>,
    puntoIndex: Int,
    detalleIndex: Int = -1
) {
    // The target must be set before the camera opens, since the result callback reads it through
    // `agregarFoto`.
    destinoFoto.value = Pair(puntoIndex, detalleIndex)
    abrirCamara(context, tomarFoto, fotoCamaraUri, fotoCamaraFile)
}

/**
 * Borrador de conclusiones desde los puntos con datos, una por línea (cada línea sale como viñeta
 * en el PDF). Vacío si ningún punto tiene datos.
 */
internal fun generarConclusionesPre(puntos: List<PuntoPreinstalacion>, marca: String, modelo: String): String {
    // Only points that `tieneContenido` accepts are described; with none, the result is "" and
    // nothing else is built.
    val conDatos = puntos.filter { it.tieneContenido() }
    if (conDatos.isEmpty()) return ""
    // Blank brand and model fall back to "el equipo".
    val equipo = listOf(marca, modelo).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "el equipo" }
    // Example: three points with data give "Se verificaron 3 puntos…", and one gives "1 punto".
    val lineas = mutableListOf("Se verificaron ${conDatos.size} punto${if (conDatos.size == 1) "" else "s"} del área designada para la instalación de $equipo.")
    conDatos.forEach { p ->
        val medidas = p.detalles.filter { it.tieneDatos() }.map { d ->
            listOf(d.aspecto, d.medida).filter { it.isNotBlank() }.joinToString(": ") +
                if (d.observacion.isNotBlank()) " (${d.observacion})" else ""
        }.filter { it.isNotBlank() }
        // Each non-empty trimmed description line becomes its own item, placed before the
        // measurements.
        val encontrado = p.descripcion.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val partes = (encontrado + medidas).joinToString("; ")
        // Example: title "Acceso" with items X and Y gives "Acceso: X; Y."; with no items it gives
        // "Acceso.", and a blank title becomes "Punto".
        lineas.add(p.titulo.ifBlank { "Punto" } + if (partes.isNotBlank()) ": $partes." else ".")
    }
    return lineas.joinToString("\n")
}

// ── PDF (formato PM-ST-012) ───────────────────────────────────────────────────

private fun nombreArchivoPre(inf: InformePreinstalacion): String =
    "PM-ST-012_" + inf.cliente.trim().replace(Regex("[^A-Za-z0-9]+"), "_").ifBlank { "informe" } +
        "_" + inf.fecha.replace("/", "-") + ".pdf"

/** Genera el PDF en la caché y lo abre (ACTION_VIEW). */
internal fun verPdfPreinstalacion(context: Context, inf: InformePreinstalacion) =
    pdfEnCache(context, nombreArchivoPre(inf), abrir = true) { generarPdfPreinstalacion(context, inf) }

/** Genera el PDF, lo deja pendiente y abre el selector de dónde guardarlo. */
internal fun generarYGuardar(
    context: Context,
    guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    pdfPendiente: MutableState<ByteArray?>,
    inf: InformePreinstalacion
) = guardarPdfComo(context, guardarPdf, pdfPendiente, nombreArchivoPre(inf)) { generarPdfPreinstalacion(context, inf) }

/** Genera el PDF en la caché y lo comparte (ACTION_SEND). */
internal fun compartirPdfPreinstalacion(context: Context, inf: InformePreinstalacion) =
    pdfEnCache(context, nombreArchivoPre(inf), abrir = false) { generarPdfPreinstalacion(context, inf) }

/** PDF del informe: datos, ficha técnica, puntos con datos (detalles y fotos), conclusiones y firma. */
internal fun generarPdfPreinstalacion(context: Context, inf: InformePreinstalacion): ByteArray {
    // The first argument is true for any estado other than FINALIZADO; the second is passed
    // together with it on every page set.
    val h = HojasPdf(inf.estado != "FINALIZADO", "PM-ST-012 · Informe de preinstalación")
    // A page is started before the header, since every later call draws onto the current sheet.
    h.nuevaPagina()
    h.encabezado("INFORME DE PREINSTALACIÓN", "PM-ST-012")

    h.titulo("Datos generales")
    h.campo("Responsable", inf.responsable)
    h.campo("Fecha", inf.fecha)

    h.titulo("a. Datos de cliente y equipo")
    h.campo("Cliente", inf.cliente)
    h.campo("Número de visitas", inf.numeroVisitas)
    h.campo("Marca", inf.marca)
    h.campo("Modelo", inf.modelo)
    h.campo("Número de serie", inf.serie)
    h.campo("Estado del equipo", inf.estadoEquipo)
    // The sheet is looked up by `fichaModelo`; if none is found, the whole technical-sheet block
    // is left out.
    UserPreferences(context).getFichaTecnica(inf.fichaModelo)?.let { ficha ->
        val imagen = if (ficha.imagen.isNotBlank()) base64ToBitmap(ficha.imagen) else null
        // El rótulo baja con la imagen si ella no cabe en la página.
        h.parrafo("Ficha técnica: " + listOf(ficha.marca, ficha.modelo).filter { it.isNotBlank() }.joinToString(" "), h.negrita,
            siguiente = imagen?.let { h.altoImagen(it, 220f, 160f) + 6f } ?: 0f)
        // An image that fails to decode is skipped, and the sheet fields still follow.
        imagen?.let { h.imagen(it, 220f, 160f) }
        h.campo("Voltaje", ficha.voltaje)
        h.campo("Medidas (Al × An × Prof.)", ficha.medidas())
        h.campo("Peso", ficha.pesoKg)
        h.campo("Carga térmica", ficha.cargaTermica)
        // MESA and PISO are matched in any case; any other value is printed as written.
        h.campo("Instalación", when (ficha.instalacion.uppercase()) { "MESA" -> "De mesa"; "PISO" -> "De piso"; else -> ficha.instalacion })
        h.campo("Con computador", if (ficha.conComputador) "Sí" else "No")
    }

    h.titulo("b. Objetivo")
    h.parrafo(inf.objetivo)
    h.titulo("c. Planteamiento de problema")
    h.parrafo(inf.planteamiento)

    h.titulo("d. Soluciones ejecutadas")
    if (inf.soluciones.isNotBlank()) h.parrafo(inf.soluciones)
    // The figure number runs across the whole document and goes up only for photos that decode, so
    // numbering has no gaps.
    var figura = 0
    /** Alto de la primera de [lista] tal como la dibuja fotos(): lo que la presenta no queda solo al pie. */
    fun altoPrimera(lista: List<FotoInforme>) = h.altoPrimeraFoto(lista, 300f, 220f)?.plus(6f) ?: 0f
    fun fotos(lista: List<FotoInforme>) = lista.forEach { foto ->
        base64ToBitmap(foto.imagen)?.let { bmp ->
            figura++
            h.imagen(bmp, 300f, 220f)
            // Example: the third decoded photo with caption C is labeled "Figura 3: C".
            h.parrafo("Figura $figura" + if (foto.pie.isNotBlank()) ": ${foto.pie}" else "", sangria = 20f)
        }
    }
    // Los puntos sin datos no salen en el PDF.
    inf.puntos.filter { it.tieneContenido() }.forEachIndexed { n, p ->
        val fotosTrasTitulo = if (p.descripcion.isBlank() && p.detalles.none { it.tieneDatos() }) p.fotos else emptyList()
        // `n` counts only the points kept by the filter, so numbering is continuous. When a point
        // has only photos, the first photo's height is passed as `siguiente` so the title does not
        // sit alone at the foot of a page.
        h.parrafo("${n + 1}. " + p.titulo.ifBlank { "Punto" }, h.negrita, siguiente = altoPrimera(fotosTrasTitulo))
        // Each non-blank description line is printed as its own indented bullet.
        p.descripcion.lines().filter { it.isNotBlank() }.forEach { h.parrafo("• " + it.trim(), sangria = 12f) }
        // Each detail's bullet reserves room for its first photo, and that detail's photos follow
        // right after it.
        p.detalles.filter { it.tieneDatos() }.forEach { d ->
            h.parrafo(
                "• " + listOf(d.aspecto, d.medida).filter { it.isNotBlank() }.joinToString(": ") +
                    if (d.observacion.isNotBlank()) " — ${d.observacion}" else "",
                sangria = 12f,
                siguiente = altoPrimera(d.fotos)
            )
            fotos(d.fotos)
        }
        // The point's own photos come after all of its details.
        fotos(p.fotos)
    }

    // Both closing sections appear only when they have text, with one bullet per non-blank line.
    if (inf.consideracionesIngreso.isNotBlank()) {
        h.titulo("Consideraciones para el ingreso")
        inf.consideracionesIngreso.lines().filter { it.isNotBlank() }.forEach { h.parrafo("• " + it.trim()) }
    }
    if (inf.conclusiones.isNotBlank()) {
        h.titulo("Conclusiones")
        inf.conclusiones.lines().filter { it.isNotBlank() }.forEach { h.parrafo("• " + it.trim()) }
    }

    // The signature block is drawn last, after every section, using the responsible person's name
    // and position.
    h.firmaCentrada(inf.firma, inf.responsable, inf.cargoResponsable, 130f, 20f)
    // `terminar` returns the finished document as the byte array the caching and save helpers
    // write out.
    return h.terminar()
}
