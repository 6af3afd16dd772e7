/*
 * Sums up a month's preventive tasks as three bars: done, pending and overdue. A task counts as
 * overdue when it is not done and its parsed date is earlier than now. When the list is empty, a
 * message replaces the bars.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.reporteservicio.data.Preventivo
import java.util.Calendar

@Composable
fun ColumnScope.PreventivosBarsContent(preventivosDelMes: List<Preventivo>) {
    if (preventivosDelMes.isEmpty()) {
        Text(
            "No hay preventivos programados en este mes. El administrador los asigna desde el panel web: sincroniza (menú ⋮) para recibirlos.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    } else {
        val hoy = Calendar.getInstance().timeInMillis
        val completados = preventivosDelMes.count { it.realizado }
        val vencidos = preventivosDelMes.count {
            // If parseFecha returns null, the task is counted as pending, not overdue.
            !it.realizado && parseFecha(it.fecha)?.let { f -> f < hoy } == true
        }
        // Pending is the remainder, so the three counts always add up to the list size.
        val pendientes = preventivosDelMes.size - completados - vencidos
        // The floor of 1 keeps the divisor above zero. For example, counts 3, 1 and 0 give
        // fractions 1, 0.33 and 0.
        val maxVal = maxOf(completados, pendientes, vencidos, 1)
        BarRow("Realizados", completados, completados.toFloat() / maxVal, COLOR_PLANIFICADO)
        BarRow("Pendientes", pendientes, pendientes.toFloat() / maxVal, Color(0xFFF9A825))
        BarRow("Vencidos", vencidos, vencidos.toFloat() / maxVal, COLOR_CORRECTIVO)
    }
}
