/*
 * Fills a button's row with a draw icon and a label that depends on the shared signature state: a
 * blank value shows " Firmar", and any other value shows " Firmar de nuevo".
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormularioMovimientoFirmaButtonContent(private val firma: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        // A null content description makes the icon decorative, so the text label carries the
        // meaning.
        Icon(Icons.Default.Draw, null)
        Text(if (firma.value.isBlank()) " Firmar" else " Firmar de nuevo")
    }
}
