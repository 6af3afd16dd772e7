/*
 * Shows a cargo text field, a preview of the signature stored in firma, and buttons that change
 * state owned by the caller. The class only reads and writes the MutableState objects passed in,
 * so every change it makes shows up wherever else those same states are read. The "Firmar" button
 * only sets firmando to true, and the picker launcher comes from the caller, so the result of
 * choosing an image is handled outside this class.
 */
package com.example.reporteservicio.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

/**
 * Campo de cargo, vista previa de la firma y botones para firmar, elegir una imagen de firma o quitarla.
 */
internal class CargoFirmaContent(
    private val cargo: MutableState<String>,
    private val firma: MutableState<String>,
    private val elegirFirma: ManagedActivityResultLauncher<String, Uri?>,
    private val firmando: MutableState<Boolean>
) {

    /**
     * Emits its pieces as siblings with no container of its own, so the caller's layout decides
     * how they stack.
     */
    @Composable
    operator fun invoke() {
        CampoTextoInf(
            valor = cargo.value,
            onValor = { cargo.value = it },
            etiqueta = "Cargo (sale bajo el nombre)"
        )
        // isBlank means a string of only spaces also counts as no signature, so no preview is
        // drawn for it.
        if (!firma.value.isBlank()) {
            // La firma se guarda en Base64; se decodifica solo cuando cambia.
            val imagen = remember(firma.value) { base64ToBitmap(firma.value) }
            // The decoder's result is nullable; if the string cannot be decoded, no image is
            // drawn, but the remove button below still appears because it checks only the string.
            if (imagen != null) {
                // Fit scales the bitmap to the full-width, 80 dp box while keeping its aspect
                // ratio, and the white rounded background fills any space the image leaves.
                Image(
                    bitmap = imagen.asImageBitmap(),
                    contentDescription = "Firma",
                    modifier = Modifier.fillMaxWidth().height(80.dp)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                        .background(Color.White, RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only raises the firmando flag; nothing in this class reads it back or resets it.
            FilledTonalButton(
                onClick = { firmando.value = true },
                content = { FirmaButtonLabel(firma)() }
            )
            val onElegirFirma = remember(elegirFirma) { { elegirFirma.launch("image/*") } }
            FilledTonalButton(
                onClick = onElegirFirma,
                content = { Text("Elegir imagen") }
            )
        }
        if (!firma.value.isBlank()) {
            // Setting firma to an empty string makes both isBlank checks true, which hides the
            // preview and this button and turns the label back to " Firmar".
            TextButton(
                onClick = { firma.value = "" },
                content = { Text("Quitar firma") }
            )
        }
    }
}
