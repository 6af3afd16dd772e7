package com.example.reporteservicio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

// Archivos que se abren o comparten con otras apps (PDF, Excel, fotos): van a cache/compartir/,
// la carpeta que declara res/xml/file_paths.xml para el FileProvider.

internal fun archivoCompartido(context: Context, nombre: String): File =
    File(File(context.cacheDir, "compartir").apply { mkdirs() }, nombre)

internal fun uriCompartida(context: Context, archivo: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)

/** Abre el archivo en la app que el sistema elija (ACTION_VIEW). */
internal fun abrirArchivo(context: Context, archivo: File, mime: String) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uriCompartida(context, archivo), mime)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(Intent.createChooser(intent, "Abrir con").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Comparte el archivo (ACTION_SEND) con el selector del sistema. */
internal fun compartirArchivo(context: Context, archivo: File, mime: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uriCompartida(context, archivo))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Compartir").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Launcher de "guardar como" (CreateDocument) que escribe en el documento elegido los bytes de [pendiente]. */
@Composable
internal fun rememberGuardarPendiente(
    context: Context,
    pendiente: MutableState<ByteArray?>,
    mime: String = "application/pdf",
    aviso: String = "PDF guardado"
): ManagedActivityResultLauncher<String, Uri?> =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
        escribirPendiente(context, uri, pendiente, aviso)
    }

/** Escribe en el documento elegido (CreateDocument) los bytes pendientes y los suelta. */
private fun escribirPendiente(context: Context, uri: Uri?, pendiente: MutableState<ByteArray?>, aviso: String) {
    val bytes = pendiente.value
    pendiente.value = null
    if (uri == null || bytes == null) return
    try {
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        Toast.makeText(context, aviso, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "No se pudo guardar: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/** Genera el PDF [nombre] en la caché y lo abre (ACTION_VIEW) o, con [abrir] = false, lo comparte (ACTION_SEND). */
internal fun pdfEnCache(context: Context, nombre: String, abrir: Boolean, generar: () -> ByteArray) {
    try {
        val archivo = archivoCompartido(context, nombre).apply { writeBytes(generar()) }
        if (abrir) abrirArchivo(context, archivo, "application/pdf") else compartirArchivo(context, archivo, "application/pdf")
    } catch (e: Exception) {
        Toast.makeText(context, "No se pudo generar el PDF: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/** Genera el PDF, lo deja pendiente y abre el selector de dónde guardarlo; el launcher lo escribe. */
internal fun guardarPdfComo(
    context: Context,
    guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    pdfPendiente: MutableState<ByteArray?>,
    nombre: String,
    generar: () -> ByteArray
) {
    try {
        pdfPendiente.value = generar()
        guardarPdf.launch(nombre)
    } catch (e: Exception) {
        pdfPendiente.value = null
        Toast.makeText(context, "No se pudo generar el PDF: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
