package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

@Composable
internal fun FormularioDesinstalacionContent(
    fotos: MutableState<List<String>>,
    fotoAmpliada: MutableState<String?>,
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    if (fotos.value.isNotEmpty()) {
        // Two photos per row
        fotos.value.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                fila.forEach { fotoBase64 ->
                    val bitmap = remember(fotoBase64) { base64ABitmapDes(fotoBase64) }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        bitmap?.let { bmp ->
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = "Foto (toca para ampliar)",
                                modifier = Modifier.fillMaxWidth().height(120.dp).clickable { fotoAmpliada.value = fotoBase64 },
                                contentScale = ContentScale.Crop)
                        }
                        // List minus removes only the first equal entry, so if a photo string
                        // appears twice, one tap deletes one copy. Assigning a new list is what
                        // triggers recomposition.
                        IconButton(onClick = { fotos.value = fotos.value - fotoBase64 }, modifier = Modifier.align(Alignment.TopEnd)) {
                            Icon(Icons.Default.Close, contentDescription = "Eliminar foto", tint = androidx.compose.ui.graphics.Color.White)
                        }
                    }
                }
                // Fills the empty half of an odd last row so its single photo keeps half width
                // instead of stretching.
                if (fila.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The URI and file are stored before launch so the capture result can be matched to its
        // file. The timestamp name gives each capture its own file.
        FilledTonalButton(onClick = {
            val dir = File(context.cacheDir, "camara").apply { mkdirs() }
            val archivo = File(dir, "foto_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
            fotoCamaraUri.value = uri
            fotoCamaraFile.value = archivo
            try {
                tomarFoto.launch(uri)
            } catch (e: Exception) {
                // Launch failed, so no capture is pending; clear both so no stale target stays
                // recorded.
                fotoCamaraUri.value = null
                fotoCamaraFile.value = null
                Toast.makeText(context, "No se pudo abrir la cámara", Toast.LENGTH_SHORT).show()
            }
        }) { Text("Tomar foto") }
        FilledTonalButton(onClick = { elegirFoto.launch("image/*") }) { Text("Elegir de galería") }
    }
}
