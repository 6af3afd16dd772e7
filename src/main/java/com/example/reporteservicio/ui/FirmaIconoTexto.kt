/*
 * Fills a Row with a drawing icon and a label that reads " Firmar" while the signature text is
 * blank and " Firmar de nuevo" once it holds anything.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FirmaIconoTexto(firma: MutableState<String>) {
        Icon(Icons.Default.Draw, contentDescription = null)
        Text(if (firma.value.isBlank()) " Firmar" else " Firmar de nuevo")
}
