package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FormularioMovimientoFotosContent(
    private val fotos: MutableState<List<com.example.reporteservicio.data.FotoInforme>>,
    private val fotoAmpliada: MutableState<String?>,
    private val context: android.content.Context,
    private val tomarFoto: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri, Boolean>,
    private val elegirFoto: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val fotoCamaraUri: MutableState<android.net.Uri?>,
    private val fotoCamaraFile: MutableState<java.io.File?>
) {
    @Composable
    operator fun invoke() {
        // ---------- Fotos ----------
        androidx.compose.material3.Text(
            "Cada foto lleva su pie de foto; en el PDF salen numeradas (Fig 1, Fig 2, ...) en este mismo orden.",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Una tarjeta por foto, en el orden de la lista.
        fotos.value.forEachIndexed { i, fi ->
            androidx.compose.material3.ElevatedCard(Modifier.fillMaxWidth()) {
                // Index i is zero-based, so the card at i becomes Fig i+1 in the PDF.
                FormularioFotoContent(fi, i, fotos, fotoAmpliada)
            }
        }

        // Botones para agregar fotos: cámara de esta app o galería.
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            androidx.compose.material3.FilledTonalButton(onClick = { openCamera() }) {
                androidx.compose.material3.Icon(
                    Icons.Default.PhotoCamera,
                    null
                )
                androidx.compose.material3.Text(" Tomar foto")
            }
            androidx.compose.material3.FilledTonalButton(onClick = { elegirFoto.launch("image/*") }) {
                androidx.compose.material3.Icon(
                    Icons.Default.PhotoLibrary,
                    null
                )
                androidx.compose.material3.Text(" Galería")
            }
        }
    }

    // ---- cámara propia ----
    private fun openCamera() {
        // Photos go in a "camara" subfolder of the cache dir; mkdirs() makes sure it exists before
        // the file is created.
        val dir = java.io.File(context.cacheDir, "camara").apply { mkdirs() }
        // The millisecond timestamp gives each shot its own file name, so a new photo does not
        // overwrite an earlier one.
        val archivo = java.io.File(dir, "foto_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".fileprovider" and must match a declared
        // FileProvider that covers this cache path.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", archivo
        )
        // Uri and file are stored before launch so the result callback can tell which file the
        // camera wrote.
        fotoCamaraUri.value = uri
        fotoCamaraFile.value = archivo
        try {
            tomarFoto.launch(uri)
        } catch (e: Exception) {
            // On failure both are cleared so no stale file is taken as a captured photo.
            fotoCamaraUri.value = null
            fotoCamaraFile.value = null
            android.widget.Toast.makeText(
                context,
                "No se pudo abrir la cámara",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
