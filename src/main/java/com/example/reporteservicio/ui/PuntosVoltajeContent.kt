/*
 * Renders the voltage and pre-installation points step: a hint, a switch that adds or removes the
 * 220 V point, one card per point and a button that appends a blank point. Each list change made
 * here assigns a new list to puntos.value rather than mutating the current one, so Compose
 * observes it. The switch keeps no state of its own and is recomputed from the list on every
 * recomposition. The photo launchers and photo destination states pass unchanged to every card.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.reporteservicio.data.PuntoPreinstalacion

import java.io.File

// Adds the 220 V point right after the first voltage/outlet point, or removes it if it has no data yet.
private fun onSwitch220Changed(context: Context, puntos: MutableState<List<PuntoPreinstalacion>>, on: Boolean) {
    if (on) {
        val nuevo = PuntoPreinstalacion.puntoVoltajes220()
        // The new point is placed after the first point whose title mentions voltaje or
        // tomacorriente, ignoring case. For example, titles [Puertas, Voltajes L-N, Temperatura]
        // give idx 1, so the 220 V point lands at index 2. With no match idx is -1 and the point
        // is appended.
        val idx = puntos.value.indexOfFirst {
            it.titulo.contains("voltaje", ignoreCase = true) || it.titulo.contains("tomacorriente", ignoreCase = true)
        }
        puntos.value = (puntos.value.toMutableList()).apply {
            if (idx >= 0) add(idx + 1, nuevo) else add(nuevo)
        }
    } else {
        // Removal finds the first title containing "220", case-sensitively, which is the same test
        // that sets the switch's checked state.
        val idx = puntos.value.indexOfFirst { it.titulo.contains("220") }
        if (idx >= 0) {
            val punto = puntos.value[idx]
            // A point that already holds data is kept and only a toast is shown. Because the list
            // is unchanged, the switch, which is derived from the list, stays on.
            if (punto.tieneContenido()) {
                Toast.makeText(context, "El punto de 220 V ya tiene datos: quítalo desde su tarjeta si no aplica", Toast.LENGTH_LONG).show()
            } else {
                puntos.value = (puntos.value.toMutableList()).apply { removeAt(idx) }
            }
        }
    }
}

@Composable
internal fun PuntosVoltajeContent(
    puntos: MutableState<List<PuntoPreinstalacion>>,
    context: Context,
    fotoAmpliada: MutableState<String>,
    tomarFoto: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    Text(
        "Los puntos estándar de la visita ya están creados con sus medidas típicas (voltajes L-N / L-T / N-T, puertas, temperatura...). Llena lo que aplique con su medida, observación y FOTO de cada medición; agrega o elimina puntos si hace falta. Lo que quede sin datos NO sale en el PDF, y las figuras se numeran solas.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
    )
    // This is recomputed from the list, so removing the 220 V point from its own card also turns
    // the switch off.
    val tiene220 = puntos.value.any { it.titulo.contains("220") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Línea de 220 V", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Habilita el punto de voltajes de la línea 220 V para equipos que la requieren.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(checked = tiene220, onCheckedChange = { onSwitch220Changed(context, puntos, it) })
    }
    puntos.value.forEachIndexed { index, punto ->
        ElevatedCard(Modifier.fillMaxWidth()) {
            // Each card receives its list index together with the shared list state and photo
            // states.
            PuntoPreinstalacionContent(punto, index, puntos, fotoAmpliada, context, tomarFoto, elegirFoto, destinoFoto, fotoCamaraUri, fotoCamaraFile)
        }
    }
    // Appends a default-constructed point as a new list, so the state change is observed.
    FilledTonalButton(
        onClick = { puntos.value = puntos.value + PuntoPreinstalacion() },
        content = InformesPreinstalacionAgregarPuntoButtonContent
    )
}
