package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.reporteservicio.data.Responsable

/**
 * Contenido del botón "Firmar" / "Firmar de nuevo" según si el responsable ya tiene firma.
 * [valor] = datos del responsable.
 */
@Composable
internal fun RowScope.FirmarBotonContenido(
    valor: Responsable
) {
    // Decorative; the text beside it is the label.
    Icon(
        imageVector = Icons.Default.Draw,
        contentDescription = null
    )
    // Blank firma, even whitespace only, counts as unsigned; the leading space separates label
    // from icon.
    Text(
        text = if (valor.firma.isBlank()) " Firmar" else " Firmar de nuevo"
    )
}
