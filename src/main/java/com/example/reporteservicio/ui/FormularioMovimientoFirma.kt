/*
 * Shows and edits a signature kept as a base64 string in caller-owned state. When that string is
 * non-blank, it is decoded and drawn in a bordered white box. Two buttons follow: one raises the
 * firmando flag and the other opens an image picker. A remove button clears the string. The caller
 * reads the flag and handles the picker's result.
 */
package com.example.reporteservicio.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
internal fun FormularioMovimientoFirma(
    firma: MutableState<String>,
    elegirFirma: ManagedActivityResultLauncher<String, Uri?>,
    firmando: MutableState<Boolean>,
) {
    if (firma.value.isNotBlank()) {
        // Keyed on the string, so decoding reruns only when the signature changes, not on every
        // recomposition.
        val bmp = remember(firma.value) { base64ToBitmap(firma.value) }
        // A string that decodes to null draws nothing, yet the remove button below still appears.
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Firma",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outline,
                        RoundedCornerShape(8.dp)
                    )
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only flips the shared flag; whatever responds to it belongs to the state's owner.
        FilledTonalButton(onClick = { firmando.value = true }) {
            with(FormularioMovimientoFirmaButtonContent(firma)) { invoke() }
        }
        // The picked Uri goes to the launcher's registered callback; nothing here writes to firma.
        FilledTonalButton(onClick = { elegirFirma.launch("image/*") }) {
            Text(text = "Imagen")
        }
    }
    if (firma.value.isNotBlank()) {
        // An empty string fails both isNotBlank checks, so the image and this button vanish on the
        // next recomposition.
        TextButton(onClick = { firma.value = "" }) {
            Text("Quitar firma")
        }
    }
}
