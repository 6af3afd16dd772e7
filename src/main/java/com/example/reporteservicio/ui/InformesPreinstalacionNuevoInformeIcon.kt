/*
 * Add icon for starting a new report. Unlike the row contents, it carries its own accessible
 * description.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The description is the only label here, since no text is drawn beside it.
 */
internal val InformesPreinstalacionNuevoInformeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = "Nuevo informe")
}
