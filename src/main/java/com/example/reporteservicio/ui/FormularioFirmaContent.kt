/*
 * Renders the signature part of a form: a position field, a preview of the stored signature,
 * buttons to draw or import a signature, and a remove button. Everything it shows and edits lives
 * in the MutableState objects handed to the constructor, so the class keeps no state of its own. A
 * blank signature string means there is no signature, and it hides both the preview and the remove
 * button.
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

internal class FormularioFirmaContent(
    private val cargo: MutableState<String>,
    private val firma: MutableState<String>,
    private val elegirFirma: ManagedActivityResultLauncher<String, Uri?>,
    private val firmando: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CampoTextoPre(
            valor = cargo.value,
            onValorChange = { cargo.value = it },
            etiqueta = "Cargo (sale bajo el nombre)"
        )
        if (firma.value.isNotBlank()) {
            // Decoding is cached per signature string, so it reruns only when firma changes; a
            // null result simply skips the image.
            val foto = remember(firma.value) { base64ToBitmap(firma.value) }
            if (foto != null) {
                Image(
                    bitmap = foto.asImageBitmap(),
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
                    contentScale = ContentScale.Fit
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The click handler only raises the firmando flag; nothing in this class sets it back
            // to false.
            FilledTonalButton(
                onClick = remember { { firmando.value = true } }
            ) { FirmaIconoTexto(firma = firma)
            }
            // The string is the MIME filter passed as launcher input; the chosen Uri reaches the
            // callback the launcher was registered with, not this class.
            FilledTonalButton(onClick = remember(elegirFirma) { { elegirFirma.launch("image/*") } }) {
                Text("Importar de la galería")
            }
        }
        if (firma.value.isNotBlank()) {
            // Setting an empty string hides the preview and this button, and turns the label back
            // to " Firmar".
            TextButton(onClick = remember { { firma.value = "" } }) { Text("Quitar mi firma") }
        }
    }
}
