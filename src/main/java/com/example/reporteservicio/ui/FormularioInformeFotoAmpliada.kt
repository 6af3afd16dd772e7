/*
 * Shows one decoded photo at full width inside the enlarged-photo dialog. A tap sets the shared
 * fotoAmpliada state to null, and that is the state the caller checks to keep the dialog open, so
 * tapping the photo closes it.
 */
package com.example.reporteservicio.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Holds the state holder rather than its value, so the write in the click handler reaches the
 * caller's state.
 */
internal class FormularioInformeFotoAmpliada(
    private val bmp: Bitmap?,
    private val fotoAmpliada: MutableState<String?>
) {

    @Composable
    operator fun invoke() {
        // Nothing is drawn when the bitmap is null. Otherwise the image fills the width, keeping
        // its aspect ratio, so its height follows from the width.
        bmp?.let { b ->
            Image(
                bitmap = b.asImageBitmap(),
                contentDescription = "Foto",
                modifier = Modifier
                    .fillMaxWidth()
                    // al tocar la imagen se limpia la foto ampliada
                    .clickable { fotoAmpliada.value = null },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
