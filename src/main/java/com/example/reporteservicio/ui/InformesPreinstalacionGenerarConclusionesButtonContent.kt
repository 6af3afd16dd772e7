/*
 * Row content with a sparkle icon and a label for generating conclusions from the points. Only the
 * text describes the action.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The receiver is RowScope, so the icon and text are laid out side by side by the enclosing row.
 */
internal val InformesPreinstalacionGenerarConclusionesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null)
    Text(text = " Generar conclusiones desde los puntos")
}
