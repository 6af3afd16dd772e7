/*
 * Lists stored peripheral movements, edits them in a full-screen form and renders each one as a
 * PDF act. MovimientosPerifericosScreen owns the list state and an edit index. While the index is
 * set, FormularioMovimiento replaces the list, and every save comes back through onGuardar, which
 * adds or updates the entry in UserPreferences and schedules AutoSync. The form holds one
 * MutableState per field, seeded from the record, and formularioGuardarYSalir rebuilds the record
 * from them on back, on the top-bar arrow and when the app stops. generarPdfMovimiento draws the
 * act, and the view, save and share helpers pass it to shared PDF routines.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.example.reporteservicio.data.MovimientoPerifericos
import com.example.reporteservicio.data.PerifericoMovimiento
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.SyncManager
import java.io.File

// ── Pantalla de movimientos de periféricos (PM-ST-013) ────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovimientosPerifericosScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { UserPreferences(context) }
    // Loaded once into state; every add, update and remove below replaces it with the list that
    // UserPreferences returns.
    val lista = remember { mutableStateOf(prefs.getMovimientosPerifericos()) }
    // Read during composition, so the LaunchedEffect below restarts whenever this value changes.
    val ultimaSync = SyncManager.ultimaSyncVisible.value
    // Un sync puede reescribir los movimientos (ids del servidor): se recargan.
    LaunchedEffect(ultimaSync) { lista.value = prefs.getMovimientosPerifericos() }
    // null = listado, -1 = movimiento nuevo, 0.. = índice en lista.value.
    val editIndex = remember { mutableStateOf<Int?>(null) }
    // Holds the index waiting for delete confirmation, or null when no dialog is open.
    val deleteIndex = remember { mutableStateOf<Int?>(null) }
    // Holds the PDF bytes between generating a file and the user choosing where to save it.
    val pdfPendiente = remember { mutableStateOf<ByteArray?>(null) }
    val guardarPdf = rememberGuardarPendiente(context, pdfPendiente)

    // While an index is set, the form takes the whole screen; the list, its FAB and the delete
    // dialog are not composed.
    val idx = editIndex.value
    if (idx != null) {
        // Remembered without a key, so it is captured once when the form opens. For a new movement
        // it stays null even after the index moves to the added entry, and the title stays "Nuevo
        // movimiento".
        val inicial = remember { lista.value.getOrNull(idx) }
        FormularioMovimiento(
            inicial = inicial,
            prefs = prefs,
            onGuardar = { m, msg, salir ->
                val i = editIndex.value ?: -1
                val actual = lista.value.getOrNull(i)
                if (m != actual && !m.estaVacio()) {
                    // Control reaches here only when the result differs from the stored entry and
                    // is not estaVacio. An edit with no changes, or an untouched new form, skips
                    // storage, sync and toast, and only salir still applies. A non-null actual
                    // means the index points at a stored movement, so that movement is updated in
                    // place.
                    if (actual != null) {
                        // Se conservan el id del servidor y la fecha de creación de lo guardado.
                        lista.value = prefs.updateMovimientoPerifericos(i, m.copy(id = actual.id, creadoEn = actual.creadoEn))
                    } else {
                        // A new movement is appended, and the returned list becomes the state.
                        // Only while editIndex is still non-null is the index moved to the last
                        // position of that list; the first save of a new form, for example on
                        // ON_STOP, takes this path.
                        lista.value = prefs.addMovimientoPerifericos(m)
                        // Los siguientes guardados de este formulario actualizan el mismo movimiento.
                        if (editIndex.value != null) editIndex.value = lista.value.size - 1
                    }
                    // A sync is scheduled only after a change has actually been stored.
                    AutoSync.trasGuardar(context)
                    // Silent saves, such as those on ON_STOP where formularioGuardarYSalir passes
                    // an empty message, show no toast.
                    if (msg.isNotBlank()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
                if (salir) editIndex.value = null
            }
        )
        // Early return: nothing below is composed while the form is open.
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Movimiento de periféricos") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { editIndex.value = -1 }) {
                // Index -1 opens the form for a new movement, because getOrNull(-1) gives a null
                // initial value.
                Icon(Icons.Default.Add, contentDescription = "Nuevo movimiento")
            }
        }
    ) { innerPadding ->
        MovimientosPerifericosScreenContent(lista, context, guardarPdf, prefs, pdfPendiente, editIndex, deleteIndex)(innerPadding)
    }

    // Confirmación de borrado.
    deleteIndex.value?.let { i ->
        val m = lista.value.getOrNull(i)
        // The client name is looked up by index; an index past the end shows an empty name in the
        // question.
        ConfirmarBorrado(deleteIndex, "Eliminar movimiento", "¿Eliminar el movimiento de ${m?.cliente ?: ""}? No se puede deshacer.") {
            // Removes by index and takes the returned list as the new state, then schedules a
            // sync.
            lista.value = prefs.removeMovimientoPerifericos(i)
            AutoSync.trasGuardar(context)
        }
    }
}

// ── Tarjeta del listado ───────────────────────────────────────────────────────

@Composable
internal fun MovimientoCard(
    m: MovimientoPerifericos,
    onVer: () -> Unit,
    onGenerarPdf: () -> Unit,
    onEnviarPdf: () -> Unit,
    onCopiar: () -> Unit,
    onEditar: () -> Unit,
    onBorrar: () -> Unit
) {
    // Open flag for this card's PDF menu.
    val menuPdf = remember { mutableStateOf(false) }
    // Only the exact string BORRADOR counts as a draft; any other estado gets the primary chip
    // color.
    val esBorrador = m.estado == "BORRADOR"
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(m.cliente.ifBlank { "(sin cliente)" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Equipment type and conditions are joined with " · " and blanks are dropped; when
            // both are blank, no line is shown.
            val datos = listOf(m.tipoEquipo, m.condiciones).filter { it.isNotBlank() }.joinToString(" · ")
            if (datos.isNotBlank()) Text(datos, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (esBorrador) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.primaryContainer
                ) { MovimientoCardEstado(esBorrador)() }
                // Counts only peripherals for which estaVacio is false.
                val n = m.perifericos.count { !it.estaVacio() }
                // Parts are the date, the peripheral count with its plural, and the photo count
                // only when there are photos. Blanks are dropped, then each part gets a " · "
                // prefix so it follows the status chip. Date D, 2 peripherals and 1 photo give " ·
                // D · 2 periféricos · 1 foto". The count part is never blank, so the prefix always
                // appears.
                Text(
                    listOf(m.fechaMovimiento, "$n periférico${if (n == 1) "" else "s"}",
                        if (m.fotos.isNotEmpty()) "${m.fotos.size} foto${if (m.fotos.size == 1) "" else "s"}" else "")
                        .filter { it.isNotBlank() }.joinToString(" · ", prefix = " · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { menuPdf.value = true }) { Icon(Icons.Default.PictureAsPdf, contentDescription = "PDF") }
                    DropdownMenu(expanded = menuPdf.value, onDismissRequest = { menuPdf.value = false }) {
                        // PdfMenuContent receives the menu flag and is invoked with the
                        // DropdownMenu's ColumnScope.
                        PdfMenuContent(onVer, onGenerarPdf, onEnviarPdf, menuPdf)(this)
                    }
                }
                // Pushes copy, edit and delete to the end of the row, away from the PDF button.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onCopiar) { Icon(Icons.Default.ContentCopy, contentDescription = "Copiar") }
                IconButton(onClick = onEditar) { Icon(Icons.Default.Edit, contentDescription = "Editar") }
                IconButton(onClick = onBorrar) { Icon(Icons.Default.Delete, contentDescription = "Eliminar") }
            }
        }
    }
}

// ── Formulario ────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FormularioMovimiento(
    inicial: MovimientoPerifericos?,
    onGuardar: (MovimientoPerifericos, String, Boolean) -> Unit,
    prefs: UserPreferences
) {
    val context = LocalContext.current
    // Un movimiento nuevo parte de la fecha de hoy y del ingeniero con sesión.
    val base = remember { inicial ?: MovimientoPerifericos(fechaMovimiento = fechaActual(), ingeniero = prefs.name ?: "") }
    // One state per form field, each seeded from base. base itself never changes, so comparing
    // against it later shows whether anything was edited.
    val condiciones = remember { mutableStateOf(base.condiciones) }
    val cliente = remember { mutableStateOf(base.cliente) }
    val codCliente = remember { mutableStateOf(base.codCliente) }
    val direccion = remember { mutableStateOf(base.direccion) }
    val ciudad = remember { mutableStateOf(base.ciudad) }
    val contacto = remember { mutableStateOf(base.contacto) }
    val telefono = remember { mutableStateOf(base.telefono) }
    val tipoEquipo = remember { mutableStateOf(base.tipoEquipo) }
    val perifericos = remember { mutableStateOf(base.perifericos) }
    val motivo = remember { mutableStateOf(base.motivo) }
    val destino = remember { mutableStateOf(base.destino) }
    val ingeniero = remember { mutableStateOf(base.ingeniero) }
    // A blank stored cargo is shown as CARGO_POR_DEFECTO. When that constant is not blank, opening
    // such a record and leaving makes the result differ from base, so it is saved with that cargo.
    val cargo = remember { mutableStateOf(base.cargo.ifBlank { MovimientoPerifericos.CARGO_POR_DEFECTO }) }
    val fechaMovimiento = remember { mutableStateOf(base.fechaMovimiento) }
    val fotos = remember { mutableStateOf(base.fotos) }
    val firma = remember { mutableStateOf(base.firma) }
    val estado = remember { mutableStateOf(base.estado) }
    // Holds the Base64 of the photo shown enlarged; null means no preview dialog.
    val fotoAmpliada = remember { mutableStateOf<String?>(null) }
    // These hold the camera target, the Uri given to the camera and the File behind it.
    // tomarFoto's callback clears both together.
    val fotoCamaraUri = remember { mutableStateOf<Uri?>(null) }
    val fotoCamaraFile = remember { mutableStateOf<File?>(null) }
    // True while the signature pad dialog is open.
    val firmando = remember { mutableStateOf(false) }

    // Shared by camera and gallery. A null Base64 means the image could not be read, and only a
    // toast is shown; otherwise the photo is appended as a new FotoInforme.
    val agregarFoto: (String?) -> Unit = { b64 ->
        if (b64 == null) Toast.makeText(context, "No se pudo leer la imagen", Toast.LENGTH_SHORT).show()
        else fotos.value = fotos.value + FotoInforme(b64)
    }
    // The TakePicture result is only a success flag; the image itself is read from fotoCamaraFile.
    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val archivo = fotoCamaraFile.value
        if (ok && archivo != null) agregarFoto(uriToBase64(context, Uri.fromFile(archivo)))
        // The temporary file is deleted whether or not the capture succeeded, after its content
        // has been copied into Base64.
        archivo?.delete()
        fotoCamaraUri.value = null
        fotoCamaraFile.value = null
    }
    // A cancelled pick delivers null and changes nothing.
    val elegirFoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) agregarFoto(uriToBase64(context, uri))
    }
    // A picked image replaces any existing signature; an unreadable one keeps the old signature
    // and shows a toast.
    val elegirFirma = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val b64 = uriToBase64(context, uri)
            if (b64 != null) firma.value = b64
            else Toast.makeText(context, "No se pudo leer la imagen", Toast.LENGTH_SHORT).show()
        }
    }
    // salir = false saves without leaving and with an empty message; true also closes the form and
    // names the save in a toast.
    val guardar: (Boolean) -> Unit = { salir ->
        formularioGuardarYSalir(onGuardar, base, inicial, condiciones, cliente, codCliente, direccion, ciudad, contacto, telefono, tipoEquipo, perifericos, motivo, destino, ingeniero, cargo, fechaMovimiento, fotos, firma, estado, salir)
    }

    // Al pasar la app a segundo plano, lo avanzado se guarda como borrador (sin salir).
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_STOP saves the fields as they are, with whatever estado is selected and salir false,
        // so the form is still open when the app comes back.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) guardar(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is the effect's dispose handler, which the DisposableEffect block must return
        // as its last expression.
        QuitarObservadorAlDesechar(lifecycleOwner, observer)
    }
    // System back saves and leaves, the same as the top-bar arrow.
    BackHandler { guardar(true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (inicial == null) "Nuevo movimiento" else "Editar movimiento") },
                navigationIcon = {
                    IconButton(onClick = { guardar(true) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Guardar y volver") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            )
        }
    ) { innerPadding ->
        FormularioMovimientoContent(
            inicial, onGuardar, base, condiciones, prefs, cliente, codCliente, direccion, ciudad, contacto, telefono,
            tipoEquipo, perifericos, motivo, fotos, fotoAmpliada, context, tomarFoto, elegirFoto, fotoCamaraUri,
            fotoCamaraFile, destino, ingeniero, cargo, fechaMovimiento, firma, elegirFirma, firmando, estado
        )(innerPadding)
    }

    fotoAmpliada.value?.let { b64 ->
        Dialog(onDismissRequest = { fotoAmpliada.value = null }) {
            // Decoded once per Base64 string. An image that does not decode leaves the dialog
            // empty, and it can still be closed with a dismiss request.
            val bmp = remember(b64) { base64ToBitmap(b64) }
            bmp?.let {
                Image(
                    it.asImageBitmap(),
                    contentDescription = "Foto ampliada",
                    modifier = Modifier.fillMaxWidth().clickable { fotoAmpliada.value = null },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
    // Finishing the pad replaces the signature and closes the dialog; cancelling only closes it.
    if (firmando.value) FirmaPadDialog(onListo = { firma.value = it; firmando.value = false }, onCancelar = { firmando.value = false })
}

/**
 * Arma el movimiento con lo que hay en el formulario y lo entrega a onGuardar. Si nada cambió
 * respecto de lo que se abrió, entrega el inicial (uno nuevo sin cambios no se guarda).
 */
internal fun formularioGuardarYSalir(
    onGuardar: (MovimientoPerifericos, String, Boolean) -> Unit,
    base: MovimientoPerifericos,
    inicial: MovimientoPerifericos?,
    condiciones: MutableState<String>,
    cliente: MutableState<String>,
    codCliente: MutableState<String>,
    direccion: MutableState<String>,
    ciudad: MutableState<String>,
    contacto: MutableState<String>,
    telefono: MutableState<String>,
    tipoEquipo: MutableState<String>,
    perifericos: MutableState<List<PerifericoMovimiento>>,
    motivo: MutableState<String>,
    destino: MutableState<String>,
    ingeniero: MutableState<String>,
    cargo: MutableState<String>,
    fechaMovimiento: MutableState<String>,
    fotos: MutableState<List<FotoInforme>>,
    firma: MutableState<String>,
    estado: MutableState<String>,
    salir: Boolean = true
) {
    // Fields not set here keep base's values, so anything the form does not edit, such as the
    // stored id, passes through unchanged.
    val m = base.copy(
        condiciones = condiciones.value,
        cliente = cliente.value,
        codCliente = codCliente.value,
        direccion = direccion.value,
        ciudad = ciudad.value,
        contacto = contacto.value,
        telefono = telefono.value,
        tipoEquipo = tipoEquipo.value,
        perifericos = perifericos.value,
        motivo = motivo.value,
        destino = destino.value,
        ingeniero = ingeniero.value,
        cargo = cargo.value,
        fechaMovimiento = fechaMovimiento.value,
        fotos = fotos.value,
        firma = firma.value,
        estado = estado.value
    )
    // The message is empty when not leaving, which the caller treats as no toast; otherwise the
    // wording depends on whether estado is FINALIZADO.
    val msg = if (!salir) "" else if (m.estado == "FINALIZADO") "Movimiento guardado" else "Borrador guardado"
    // Data-class equality compares every field. A stored record with nothing edited returns
    // inicial, which equals the stored entry. A new one with nothing edited returns
    // MovimientoPerifericos() instead of base, which drops the prefilled date and engineer.
    onGuardar(if (m == base) inicial ?: MovimientoPerifericos() else m, msg, salir)
}

/** Sección del formulario que se abre y cierra tocando su título. */
@Composable
internal fun SeccionPlegableMov(titulo: String, content: @Composable ColumnScope.() -> Unit) = SeccionPlegablePre(titulo, content)

// ── Campos del formulario (los mismos que los del informe de preinstalación) ───

/** Campo de solo lectura: al tocarlo abre la lista de opciones, con búsqueda y texto libre. */
@Composable
internal fun CampoSelectorMov(value: String, onValueChange: (String) -> Unit, label: String, items: List<String>) =
    CampoSelectorPre(value, onValueChange, label, items, ::CampoSelectorMovCollector) { texto, abierto ->
        CampoSelectorMovContent(label, items, texto, onValueChange, abierto).Content()
    }

/**
 * Passes its arguments straight to CampoTextoPre.
 */
@Composable
internal fun CampoTextoMov(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) =
    CampoTextoPre(value, onValueChange, label, modifier)

/**
 * Passes its arguments straight to CampoMultilineaPre; the minimum is two lines unless minLineas
 * says otherwise.
 */
@Composable
internal fun CampoMultilineaMov(value: String, onValueChange: (String) -> Unit, label: String, minLineas: Int = 2) =
    CampoMultilineaPre(value, onValueChange, label, minLineas)

/** Campo de fecha "dd/MM/yyyy": al tocarlo abre el calendario. */
@Composable
internal fun CampoFechaMov(value: String, onValueChange: (String) -> Unit, label: String) =
    CampoFechaPre(value, onValueChange, label, ::CampoFechaMovCollector)

// ── PDF (formato PM-ST-013) ───────────────────────────────────────────────────

private fun nombreArchivoMov(m: MovimientoPerifericos): String =
    "PM-ST-013_" + m.cliente.trim().replace(Regex("[^A-Za-z0-9]+"), "_").ifBlank { "movimiento" } +
        "_" + m.fechaMovimiento.replace("/", "-") + ".pdf"

/** Genera el PDF en la caché y lo abre (ACTION_VIEW). */
internal fun verPdfMovimiento(context: Context, m: MovimientoPerifericos) =
    pdfEnCache(context, nombreArchivoMov(m), abrir = true) { generarPdfMovimiento(m) }

/** Genera el PDF, lo deja pendiente y abre el selector de dónde guardarlo. */
internal fun generarYGuardar(
    context: Context,
    guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    pdfPendiente: MutableState<ByteArray?>,
    m: MovimientoPerifericos
) = guardarPdfComo(context, guardarPdf, pdfPendiente, nombreArchivoMov(m)) { generarPdfMovimiento(m) }

/** Genera el PDF en la caché y lo comparte (ACTION_SEND). */
internal fun compartirPdfMovimiento(context: Context, m: MovimientoPerifericos) =
    pdfEnCache(context, nombreArchivoMov(m), abrir = false) { generarPdfMovimiento(m) }

/** PDF del acta: encabezado, periféricos (dos por fila), motivo, destino, fotos, ingeniero y firma. */
internal fun generarPdfMovimiento(m: MovimientoPerifericos): ByteArray {
    // The draft flag is true only for estado BORRADOR.
    val h = HojasPdf(m.estado == "BORRADOR", "PM-ST-013 · Movimiento de periféricos")
    // A page is started before any heading or field is drawn.
    h.nuevaPagina()
    h.encabezado("ACTA DE MOVIMIENTO DE PERIFÉRICOS", "PM-ST-013")

    h.titulo("Condiciones instalación")
    // campo is called for every header field, blank ones included. motivo and destino below are
    // different, because they are skipped when blank.
    h.campo("Condiciones", m.condiciones)
    h.titulo("Datos del cliente")
    h.campo("Nombre", m.cliente)
    h.campo("Cod cliente", m.codCliente)
    h.campo("Dirección", m.direccion)
    h.campo("Ciudad", m.ciudad)
    h.campo("Contacto", m.contacto)
    h.campo("Teléfono", m.telefono)
    h.titulo("Datos de movimiento")
    h.campo("Tipo de equipo", m.tipoEquipo)

    // Periféricos de a dos por fila, cada uno en su recuadro.
    h.titulo("Equipo a transportar")
    // Only peripherals that are not estaVacio are drawn and numbered, so the numbering has no
    // gaps.
    val lista = m.perifericos.filter { !it.estaVacio() }
    // Two cells share the usable width, with a 10-unit gap between them: a width of 500 gives
    // cells of 245.
    val anchoCelda = (h.ancho - 10f) / 2
    // A thin outline paint, created once and reused for every cell border.
    val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 0.8f; color = 0xFF757575.toInt() }
    lista.chunked(2).forEachIndexed { fila, par ->
        val alto = 4 * 13f + 22f
        // The row plus a 6-unit gap, 80 in all, goes to espacio before drawing, and y advances by
        // the same 80 after the row.
        h.espacio(alto + 6f)
        par.forEachIndexed { col, p ->
            val x = h.margen + col * (anchoCelda + 10f)
            h.canvas.drawRect(RectF(x, h.y, x + anchoCelda, h.y + alto), borde)
            // Numbering continues across rows: row 1, column 0 is Periférico 3.
            h.canvas.drawText("Periférico ${fila * 2 + col + 1}", x + 6f, h.y + 13f, h.negrita)
            listOf("Modelo" to p.modelo, "Código GP" to p.codigoGp, "Serie" to p.serie, "Marca" to p.marca)
                .forEachIndexed { n, (et, v) ->
                    val linea = h.envolver("$et: $v", h.texto, anchoCelda - 12f).first()
                    h.canvas.drawText(linea, x + 6f, h.y + 28f + n * 13f, h.texto)
                }
        }
        h.y += alto + 6f
    }
    // When no peripheral remains after filtering, a placeholder paragraph replaces the grid.
    if (lista.isEmpty()) h.parrafo("(sin periféricos)")

    if (m.motivo.isNotBlank()) { h.titulo("Motivo del movimiento"); h.parrafo(m.motivo) }
    if (m.destino.isNotBlank()) { h.titulo("Destino / entrega"); h.parrafo(m.destino) }

    if (m.fotos.isNotEmpty()) {
        // The heading gets the first photo's height plus 6 as its second argument, or 14 when
        // altoPrimeraFoto gives null; photos are drawn at 300 by 220.
        h.titulo("Archivo fotográfico", h.altoPrimeraFoto(m.fotos, 300f, 220f)?.plus(6f) ?: 14f)
        m.fotos.forEachIndexed { i, foto ->
            base64ToBitmap(foto.imagen)?.let { h.imagen(it, 300f, 220f) }
            // The caption is written even when the image fails to decode, so each figure number
            // matches the photo's position; a blank pie leaves just "Fig n".
            h.parrafo("Fig ${i + 1}" + if (foto.pie.isNotBlank()) ": ${foto.pie}" else "")
        }
    }

    h.titulo("Ingeniero responsable")
    h.campo("Fecha de movimiento", m.fechaMovimiento)
    h.firmaCentrada(m.firma, m.ingeniero, m.cargo, 120f, 10f)
    // terminar yields the finished document as bytes, which the view, save and share helpers
    // receive through their lambdas.
    return h.terminar()
}
