/*
 * Renders a section title as one full-width, centered, bold, upper-cased line of text; callers
 * build an instance with the text and then call it from composable code.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SeccionTituloInfContent(private val texto: String) {
    /**
     * The invoke operator lets an instance be called like a function, as
     * SeccionTituloInfContent("datos")().
     */
    @Composable
    operator fun invoke() {
        // Locale.ROOT keeps upper-casing the same on every device locale.
        Text(
            text = texto.uppercase(java.util.Locale.ROOT),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            color = AZUL_TEXTO_INF,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
