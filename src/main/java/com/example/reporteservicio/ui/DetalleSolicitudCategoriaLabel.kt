/*
 * Shows one bold label for a service record that joins its category and service type with a middle
 * dot, as in "categoria · tipoServicio", and is called like a composable:
 * DetalleSolicitudCategoriaLabel(registro)().
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.ServicioRegistro

/** Etiqueta con la categoría y el tipo de servicio del registro, coloreada según su grupo. */
internal class DetalleSolicitudCategoriaLabel(private val registro: ServicioRegistro) {
    /**
     * The colour takes only categoria, so records that differ only in tipoServicio get the same
     * colour input.
     */
    @Composable
    operator fun invoke() = Text(
        text = "${registro.categoria} · ${registro.tipoServicio}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = colorDeGrupoHistorial(registro.categoria),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium
    )
}
