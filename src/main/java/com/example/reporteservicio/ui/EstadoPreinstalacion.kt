/*
 * Renders a small bold label that reads BORRADOR or FINALIZADO, picking both the text and its
 * theme color from the single esBorrador flag.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A true flag gives onTertiaryContainer and false gives onPrimaryContainer. No background is drawn
 * here, so the padding only spaces the text.
 */
@Composable
internal fun EstadoPreinstalacion(esBorrador: Boolean) {
  Text(
    text = if (esBorrador) "BORRADOR" else "FINALIZADO",
    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    color =
      if (esBorrador) MaterialTheme.colorScheme.onTertiaryContainer
      else MaterialTheme.colorScheme.onPrimaryContainer,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall,
  )
}
