/*
 * Shows the photo section of a movement form: a hint, one card per photo and two buttons to add
 * more. The photo list and the enlarged-photo state belong to the caller and are passed to
 * FormularioFotoContent along with each photo's index. The camera button creates an empty file in
 * the cache, turns it into a FileProvider URI, and stores both the URI and the file in caller
 * state before it starts the capture launcher, so whoever handles the result can find the image.
 * The gallery button starts the picker with an image MIME filter.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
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

internal class FormularioMovimientoFotosContent(
    private val fotos: MutableState<List<FotoInforme>>,
    private val fotoAmpliada: MutableState<String?>,
    private val context: Context,
    private val tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    private val fotoCamaraUri: MutableState<Uri?>,
    private val fotoCamaraFile: MutableState<File?>
) {
    @Composable
    operator fun invoke() {
        // ---------- Fotos ----------
        Text(
            "Cada foto lleva su pie de foto; en el PDF salen numeradas (Fig 1, Fig 2, ...) en este mismo orden.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Una tarjeta por foto, en el orden de la lista.
        fotos.value.forEachIndexed { i, fi ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                // The index i follows list order, which is the order the hint says the PDF uses to
                // number the figures.
                FormularioFotoContent(fi, i, fotos, fotoAmpliada)
            }
        }

        // Botones para agregar fotos: cámara de esta app o galería.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // openCamera runs only on a click, not during composition, so each tap creates one new
            // target file.
            FilledTonalButton(onClick = { openCamera() }) {
                Icon(
                    Icons.Default.PhotoCamera,
                    null
                )
                Text(" Tomar foto")
            }
            FilledTonalButton(onClick = { elegirFoto.launch("image/*") }) {
                Icon(
                    Icons.Default.PhotoLibrary,
                    null
                )
                Text(" Galería")
            }
        }
    }

    // ---- cámara propia ----
    private fun openCamera() {
        // mkdirs creates the camara folder on first use; when the folder already exists it returns
        // false, and that result is ignored.
        val dir = File(context.cacheDir, "camara").apply { mkdirs() }
        // The millisecond timestamp in the name keeps later captures from overwriting earlier
        // files.
        val archivo = File(dir, "foto_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared as packageName plus ".fileprovider".
        // This call sits outside the try, so a path the provider does not cover throws here.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", archivo
        )
        // Both states are set before the launch so the pending capture target is known when the
        // result arrives.
        fotoCamaraUri.value = uri
        fotoCamaraFile.value = archivo
        try {
            // launch can throw, for example when no app can handle the capture intent.
            tomarFoto.launch(uri)
        } catch (e: Exception) {
            // Clearing both states keeps a failed launch from leaving a stale capture target
            // behind.
            fotoCamaraUri.value = null
            fotoCamaraFile.value = null
            Toast.makeText(
                context,
                "No se pudo abrir la cámara",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
