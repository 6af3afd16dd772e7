package com.example.reporteservicio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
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
