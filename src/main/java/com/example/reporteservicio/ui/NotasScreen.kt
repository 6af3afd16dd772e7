/*
 * Shows the stored Nota list with equipo, usuario, clave and an optional image, and lets the user
 * add, edit, delete, copy and share entries. NotasScreen owns the list, which it reads from
 * UserPreferences and reads again whenever SyncManager's visible last-sync value changes. It
 * derives the shown list from the selected tab and the search text. NotasContent and NotaCard only
 * report clicks by writing shared MutableState holders (editIdx, deleteIdx, fotoAmpliada), and
 * NotasScreen draws the matching dialog while a holder is non-null. Every index passed around is
 * the note's position in the full list, and each write goes through UserPreferences and then
 * AutoSync.trasGuardar.
 */
package com.example.reporteservicio.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TabRow
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.reporteservicio.data.Nota
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import com.example.reporteservicio.net.SyncManager
import java.io.ByteArrayOutputStream

/**
 * Keeps all screen-level state and draws the three dialogs after the Scaffold, so each dialog is
 * composed only while its state holder is non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotasScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { UserPreferences(context) }
    // The initial list is read once here; later it is replaced by the list returned from each
    // UserPreferences write or by the sync-driven reread below.
    val notas = remember { mutableStateOf(prefs.getNotas()) }
    // Reading .value during composition subscribes this screen to sync updates, which the effect
    // below depends on.
    val ultimaSync = SyncManager.ultimaSyncVisible.value
    // Keyed on the visible last-sync value, so the list is reread from preferences each time that
    // value changes, picking up notes that arrived by sync; it also runs once on first
    // composition.
    LaunchedEffect(ultimaSync) { notas.value = prefs.getNotas() }
    // Filtro: 0 = Todos, 1 = Personal.
    val filtro = remember { mutableIntStateOf(0) }
    val notasVisibles = notas.value.mapIndexed { i, n -> i to n }
        .filter { (_, n) -> if (filtro.intValue == 0) !n.esPersonal() else n.esPersonal() }
    val busqueda = remember { mutableStateOf("") }
    // Search is a case-insensitive substring match on equipo or usuario; blank or whitespace-only
    // text turns it off.
    val notasFiltradas = if (busqueda.value.isBlank()) notasVisibles else
        notasVisibles.filter { (_, n) ->
            n.equipo.contains(busqueda.value, ignoreCase = true) ||
            n.usuario.contains(busqueda.value, ignoreCase = true)
        }
    // null means no edit dialog, -1 opens it for a new note, and any other value is the full-list
    // index of the note to edit.
    val editIdx = remember { mutableStateOf<Int?>(null) }
    // null means no delete confirmation; otherwise it holds the full-list index of the note to
    // remove.
    val deleteIdx = remember { mutableStateOf<Int?>(null) }
    // Holds the base64 string of the image to enlarge. null means the viewer is closed.
    val fotoAmpliada = remember { mutableStateOf<String?>(null) }   // base64 de la imagen a ampliar

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Claves de equipos") },
                navigationIcon = { NotasScreenBackIcon(onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                windowInsets = WindowInsets(left = 0.dp),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { editIdx.value = -1 }) { Icon(Icons.Default.Add, contentDescription = "Nueva clave") }
        },
    ) { padding ->
        NotasContent(notasFiltradas, filtro, busqueda, context, editIdx, deleteIdx, fotoAmpliada, padding)
    }

    // Diálogo añadir/editar.
    editIdx.value?.let { idx ->
        val editando = if (idx >= 0) notas.value.getOrNull(idx) else null
        val alcanceInicial = editando?.alcance ?: if (filtro.intValue == 0) "todos" else "personal"
        EditNotaDialog(editando, alcanceInicial, { nota ->
            // Si se añade estando en un tab, asignar su alcance. Si se edita, conservar el del de entrada.
            notas.value = if (idx >= 0) {
                // The note is found again by equality in a fresh read of preferences rather than
                // by idx, so a sync that reordered the stored list still updates the right entry.
                // If no equal note remains, or idx no longer pointed at a note, the result is
                // added as a new one.
                val i = editando?.let { prefs.getNotas().indexOf(it) } ?: -1
                if (i >= 0) prefs.updateNota(i, nota) else prefs.addNota(nota)
            } else prefs.addNota(nota)
            // Called only after a write; clearing editIdx afterwards removes the dialog.
            AutoSync.trasGuardar(context)
            editIdx.value = null
        }) { editIdx.value = null }
    }

    // Diálogo de confirmación de borrado.
    deleteIdx.value?.let { idx ->
        val nota = notas.value.getOrNull(idx)
        // Confirming also locates the note by equality in a fresh read. If it is gone, or idx no
        // longer pointed at a note, nothing is removed and the list is just reread.
        AlertDialog(
            onDismissRequest = { deleteIdx.value = null },
            confirmButton = { TextButton(onClick = {
                notas.value = nota?.let { n -> prefs.getNotas().indexOf(n).let { p -> if (p >= 0) prefs.removeNota(p) else prefs.getNotas() } } ?: prefs.getNotas()
                AutoSync.trasGuardar(context)
                deleteIdx.value = null
            }) { Text("Eliminar") } },
            dismissButton = { TextButton(onClick = { deleteIdx.value = null }) { Text("Cancelar") } },
            title = { Text("Eliminar clave") },
            text = { Text("¿Eliminar la clave del equipo \"${nota?.equipo ?: ""}\"? Esta acción no se puede deshacer.") },
        )
    }

    // Visor a tamaño completo de la imagen adjunta (tocar para cerrar).
    fotoAmpliada.value?.let { b64 ->
        val bmp = remember(b64) { base64ToBitmap(b64) }
        // Dismissing the dialog or tapping the image clears fotoAmpliada, which closes the viewer.
        Dialog(onDismissRequest = { fotoAmpliada.value = null }) {
            // A string that does not decode to a bitmap shows a message instead of an image.
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Imagen de la clave",
                    modifier = Modifier.fillMaxWidth().clickable { fotoAmpliada.value = null },
                    contentScale = ContentScale.FillWidth,
                )
            } else {
                Text("No se pudo mostrar la imagen.", color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

// Pestañas, buscador y lista de tarjetas. Cada par lleva el índice de la nota en la lista completa.
@Composable
private fun NotasContent(
    notasFiltradas: List<Pair<Int, Nota>>,
    filtro: MutableIntState,
    busqueda: MutableState<String>,
    context: Context,
    editIdx: MutableState<Int?>,
    deleteIdx: MutableState<Int?>,
    fotoAmpliada: MutableState<String?>,
    padding: PaddingValues,
) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // The TabRow selection reads the same filtro state that NotasScreen filters on, so
        // switching tabs recomposes both the tabs and the list.
        TabRow(selectedTabIndex = filtro.intValue) { NotasScreenTabs(filtro) }
        OutlinedTextField(
            value = busqueda.value,
            onValueChange = { busqueda.value = it },
            label = { Text("Buscar por equipo o usuario") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // The empty message changes when a search is active. It is drawn above the LazyColumn,
        // which then has no items.
        if (notasFiltradas.isEmpty()) {
            Text(
                if (busqueda.value.isBlank()) "No hay claves guardadas." else "Sin resultados para \"${busqueda.value}\".",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
        }
        // The 88dp bottom padding leaves space under the last card so it can scroll clear of the
        // floating action button.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by full-list index, which is unique in the list, so Compose keeps
            // each card's local state, such as key visibility and the menu, with that index while
            // filtering changes.
            items(notasFiltradas, key = { it.first }) { (i, n) ->
                NotaCard(
                    n,
                    onCopy = { copiarCredenciales(context, n) },
                    onWhatsApp = { conImagen -> compartirNotaWhatsApp(context, n, conImagen) },
                    onEdit = { editIdx.value = i },
                    onDelete = { deleteIdx.value = i },
                    onVerImagen = { fotoAmpliada.value = n.imagen },
                )
            }
        }
    }
}

/**
 * Every action goes out through the callbacks; only key visibility and the send menu are local
 * state.
 */
@Composable
private fun NotaCard(nota: Nota, onCopy: () -> Unit, onWhatsApp: (Boolean) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, onVerImagen: () -> Unit) {
    // The key is shown in clear by default. This flag and the menu flag are per card, and their
    // state objects are handed to helper composables that read or change them.
    val claveVisibleS = remember { mutableStateOf(true) }
    var claveVisible by claveVisibleS
    val menuEnviarS = remember { mutableStateOf(false) }
    var menuEnviar by menuEnviarS
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(nota.equipo.ifBlank { "(sin equipo)" }, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                // Send and copy appear only when there is a user or key to share, so
                // copiarCredenciales normally receives non-empty text.
                if (nota.usuario.isNotBlank() || nota.clave.isNotBlank()) {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { menuEnviar = true }, modifier = Modifier.size(34.dp)) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar por WhatsApp", modifier = Modifier.size(20.dp)) }
                        DropdownMenu(expanded = menuEnviar, onDismissRequest = { menuEnviar = false }) {
                            NotaCardMenuItems(onWhatsApp, menuEnviarS)
                        }
                    }
                    IconButton(onClick = onCopy, modifier = Modifier.size(34.dp)) { Icon(Icons.Default.ContentCopy, contentDescription = "Copiar usuario y clave", modifier = Modifier.size(20.dp)) }
                }
                IconButton(onClick = onEdit, modifier = Modifier.size(34.dp)) { Icon(Icons.Default.Edit, contentDescription = "Editar", modifier = Modifier.size(20.dp)) }
                IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) { Icon(Icons.Default.Delete, contentDescription = "Eliminar", modifier = Modifier.size(20.dp)) }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Usuario", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(nota.usuario.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Clave", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A hidden key shows one dot per character, up to 12: "abc" shows 3 dots
                        // and a 20-character key shows 12, so long keys do not reveal their
                        // length.
                        val texto = when {
                            nota.clave.isBlank() -> "—"
                            claveVisible -> nota.clave
                            else -> "•".repeat(nota.clave.length.coerceAtMost(12))
                        }
                        Text(texto, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f, fill = false))
                        // The visibility toggle appears only when there is a key to hide.
                        if (nota.clave.isNotBlank()) {
                            IconButton(onClick = { claveVisible = !claveVisible }, modifier = Modifier.size(28.dp)) { NotaCardPasswordIcon(claveVisibleS) }
                        }
                    }
                }
            }
            // A thumbnail appears only when the image string decodes, so a corrupt string shows
            // nothing. Decoding is remembered per string and repeats only when the image changes.
            if (nota.imagen.isNotBlank()) {
                val b64 = nota.imagen
                val bmp = remember(b64) { base64ToBitmap(b64) }
                if (bmp != null) {
                    Spacer(Modifier.height(6.dp))
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Foto adjunta (toca para ampliar)",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 110.dp).clickable { onVerImagen() },
                    )
                }
            }
        }
    }
}

/**
 * Serves both new and existing notes, with a null nota meaning new. Nothing is stored here;
 * onConfirm receives a freshly built Nota from the fields.
 */
@Composable
private fun EditNotaDialog(nota: Nota?, alcanceInicial: String, onConfirm: (Nota) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Fields are seeded from the note only on first composition. The dialog leaves the composition
    // when editIdx becomes null, so reopening it starts from fresh values.
    var equipo by remember { mutableStateOf(nota?.equipo ?: "") }
    var usuario by remember { mutableStateOf(nota?.usuario ?: "") }
    var clave by remember { mutableStateOf(nota?.clave ?: "") }
    var alcance by remember { mutableStateOf(alcanceInicial) }
    val imagenS = remember { mutableStateOf(nota?.imagen ?: "") }
    var imagen by imagenS
    val mostrarS = remember { mutableStateOf(true) }
    val mostrar by mostrarS
    // Selector de imagen → se redimensiona y se guarda como base64.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled pick gives a null uri and changes nothing. A picture that cannot be read
            // keeps the previous image and shows a toast.
            val b64 = uriToBase64(context, uri)
            if (b64 != null) imagen = b64 else Toast.makeText(context, "No se pudo leer la imagen", Toast.LENGTH_SHORT).show()
        }
    }
    // Save is enabled only with a non-blank equipo. equipo and usuario are trimmed, while clave is
    // saved exactly as typed, spaces included.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(Nota(equipo.trim(), usuario.trim(), clave, alcance, imagen)) },
                enabled = equipo.isNotBlank()
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(if (nota == null) "Nueva clave" else "Editar clave") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Selector: Todos / Personal.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilledTonalButton(
                        onClick = { alcance = "todos" },
                        modifier = Modifier.weight(1f),
                        colors = seleccionColores(alcance == "todos"),
                    ) { Text("Todos") }
                    FilledTonalButton(
                        onClick = { alcance = "personal" },
                        modifier = Modifier.weight(1f),
                        colors = seleccionColores(alcance == "personal"),
                    ) { Text("Personal") }
                }
                Text(
                    if (alcance == "todos") "La verán todos los técnicos al sincronizar." else "Solo tú la verás; no baja a otros técnicos.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = equipo, onValueChange = { equipo = it }, label = { Text("Equipo") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = usuario, onValueChange = { usuario = it }, label = { Text("Usuario") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                // mostrar starts true, so the key stays readable until toggled through
                // EditNotaDialogToggleButton, which receives the state object.
                OutlinedTextField(
                    value = clave, onValueChange = { clave = it }, label = { Text("Clave") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = if (mostrar) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { EditNotaDialogToggleButton(mostrarS) },
                )
                Spacer(Modifier.height(12.dp))
                // Imagen adjunta: vista previa + botones.
                if (imagen.isNotBlank()) {
                    // Preview decoding is remembered per image string, so typing in other fields
                    // does not decode it again. An undecodable string shows no preview but still
                    // offers Quitar.
                    val bmp = remember(imagen) { base64ToBitmap(imagen) }
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "Vista previa de la foto",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 140.dp),
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Asks the system picker for any image type; the result comes back through
                    // launcher.
                    FilledTonalButton(onClick = { launcher.launch("image/*") }) {
                        EditNotaDialogPhotoButtonLabel(imagenS)
                    }
                    if (imagen.isNotBlank()) {
                        // An empty string means no image, and that is what gets saved if the user
                        // then confirms.
                        TextButton(onClick = { imagen = "" }) { Text("Quitar") }
                    }
                }
            }
        },
    )
}

/**
 * The selected button uses the primary and onPrimary pair, and the unselected one uses the
 * surface-variant pair.
 */
@Composable
internal fun seleccionColores(seleccionado: Boolean): ButtonColors = ButtonDefaults.filledTonalButtonColors(
    containerColor = if (seleccionado) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
    contentColor = if (seleccionado) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
)

// --- Imagen: escalar, JPEG y base64 --------------------------------------------------------

internal fun uriToBase64(context: Context, uri: Uri): String? {
    // Returns a single-line base64 JPEG of the picture at uri, or null if the stream cannot be
    // opened, the data is not an image, or anything throws. The stream is opened twice because the
    // bounds pass consumes the first one.
    return try {
        val maxSide = 1280
        // Bounds first, so that a large photo is decoded already halved while its longer side stays
        // at least 1280: a 4000x3000 camera photo is decoded at 2000x1500, never at full size.
        val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, limites) }
        val opciones = BitmapFactory.Options().apply {
            inSampleSize = 1
            // inSampleSize doubles while the next halving would still leave the longer side at
            // 1280 or more. For 4000, 4000/2 = 2000 passes and 4000/4 = 1000 does not, so it stays
            // at 2. If bounds could not be read the sizes are -1, the test fails at once, and the
            // picture is decoded unsampled.
            while (maxOf(limites.outWidth, limites.outHeight) / (inSampleSize * 2) >= maxSide) inSampleSize *= 2
        }
        context.contentResolver.openInputStream(uri)?.use { input ->
            val original = BitmapFactory.decodeStream(input, null, opciones) ?: return null
            val factor = minOf(1f, maxSide.toFloat() / maxOf(original.width, original.height))
            // Only the longer side is capped at 1280 and the aspect ratio is kept. For example,
            // 4000x3000, decoded at 2000x1500, gives a factor of 0.64 and becomes 1280x960, while an
            // 800x600 image is left as it is. coerceAtLeast(1) stops a very thin image from reaching
            // zero: at 1500x1 the short side would be 0.85, which becomes 1.
            val bmp = if (factor < 1f) Bitmap.createScaledBitmap(original, (original.width * factor).toInt().coerceAtLeast(1), (original.height * factor).toInt().coerceAtLeast(1), true) else original
            val out = ByteArrayOutputStream()
            // Encoded as JPEG at quality 80, so any transparency is dropped. NO_WRAP keeps the
            // base64 on one line with no line breaks.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (e: Exception) { null }
}

/**
 * DEFAULT flags also accept the NO_WRAP strings made above. Malformed base64 throws and yields
 * null, and bytes that are not an image make decodeByteArray return null.
 */
internal fun base64ToBitmap(b64: String): Bitmap? {
    return try {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) { null }
}

// Mensaje con las credenciales para enviar por WhatsApp (con formato para resaltar).
private fun mensajeCredenciales(nota: Nota): String {
    // Asterisks mark bold text in WhatsApp. A blank equipo becomes "EQUIPO", the user and key
    // lines are left out when blank, and no newline follows the key. For example, equipo "Router",
    // usuario "admin" and a blank clave give just the header and "*Usuario:* admin".
    return buildString {
        appendLine("🔑 *ACCESO ${nota.equipo.trim().ifBlank { "EQUIPO" }}*")
        if (nota.usuario.isNotBlank()) appendLine("*Usuario:* ${nota.usuario}")
        if (nota.clave.isNotBlank()) append("*Clave:* ${nota.clave}")
    }
}

// Copia usuario y clave al portapapeles en un solo bloque (para el botón "Copiar").
private fun copiarCredenciales(context: Context, nota: Nota) {
    // The line break is added only when both parts exist, giving "Usuario: a", a newline and
    // "Clave: b"; with one part blank the text is a single line.
    val texto = buildString {
        if (nota.usuario.isNotBlank()) append("Usuario: ${nota.usuario}")
        if (nota.usuario.isNotBlank() && nota.clave.isNotBlank()) append("\n")
        if (nota.clave.isNotBlank()) append("Clave: ${nota.clave}")
    }
    // With nothing to copy, the clipboard is left alone and no toast appears.
    if (texto.isBlank()) return
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Credenciales", texto))
    Toast.makeText(context, "Usuario y clave copiados", Toast.LENGTH_SHORT).show()
}

// Envía las credenciales por WhatsApp; con imagen, la foto va adjunta a través del FileProvider.
private fun compartirNotaWhatsApp(context: Context, nota: Nota, conImagen: Boolean) {
    // Starts as plain text. It becomes image/jpeg, with the text still in EXTRA_TEXT, only if the
    // photo was requested and its base64 decodes.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, mensajeCredenciales(nota))
    }
    if (conImagen && nota.imagen.isNotBlank()) {
        // Malformed base64 yields null, and the message is then sent as text only.
        val bytes = try { Base64.decode(nota.imagen, Base64.DEFAULT) } catch (e: Exception) { null }
        if (bytes != null) {
            // The decoded bytes are written unchanged. The URI from uriCompartida goes in
            // EXTRA_STREAM, and the read grant lets the receiving app open it.
            val archivo = archivoCompartido(context, "clave_equipo.jpg")
            archivo.writeBytes(bytes)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uriCompartida(context, archivo))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    try {
        // A copy limited to the WhatsApp package is launched, so the original intent stays
        // unrestricted for the chooser fallback when that package is not installed.
        context.startActivity(Intent(intent).setPackage("com.whatsapp"))
    } catch (e: ActivityNotFoundException) {
        // Sin WhatsApp instalado: el selector del sistema ofrece las demás apps.
        context.startActivity(Intent.createChooser(intent, "Enviar clave"))
    }
}
