/*
 * Renders the photo section of a report: a hint, one card per photo in list order, and camera and
 * gallery buttons. The photo list and the enlarged-photo state pass down to FotoInformeCard.
 * Gallery launches elegirFoto with an image filter. Camera goes through abrirCamara, which records
 * the capture Uri and File in shared state before launching tomarFoto and clears both if the
 * launch throws.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.reporteservicio.data.FotoInforme
import java.io.File

@Composable
internal fun FotosInformeContent(
    fotos: MutableState<List<FotoInforme>>,
    fotoAmpliada: MutableState<String?>,
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    Text(
        "Cada foto lleva su pie de foto; en el PDF salen numeradas (Fig 1, Fig 2, ...) en este mismo orden.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // The index is passed along with each photo, so cards follow the list's current order.
    fotos.value.forEachIndexed { index, foto ->
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            FotoInformeCard(foto, index, fotos, fotoAmpliada)
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilledTonalButton(
            onClick = { abrirCamara(context, tomarFoto, fotoCamaraUri, fotoCamaraFile) }
        ) { Text("Cámara") }
        FilledTonalButton(onClick = { elegirFoto.launch("image/*") }) { Text("Galería") }
    }
}

// Creates a temporary file in the cache and launches the camera to write into it.
internal fun abrirCamara(
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    val dir = File(context.cacheDir, "camara")
    dir.mkdirs()
    // The millisecond timestamp gives each capture its own file name.
    val file = File(dir, "foto_" + System.currentTimeMillis() + ".jpg")
    // The authority must match a FileProvider declared for this package; this call sits outside
    // the try, so a mismatch is not caught here.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // Both values are stored before launching because the launcher's result is only a Boolean and
    // does not identify the file.
    fotoCamaraUri.value = uri
    fotoCamaraFile.value = file
    try {
        tomarFoto.launch(uri)
    } catch (e: Exception) {
        // No camera app available: discard the pending capture target
        fotoCamaraUri.value = null
        fotoCamaraFile.value = null
        Toast.makeText(context, "No se pudo abrir la c\u00e1mara", Toast.LENGTH_SHORT).show()
    }
}
