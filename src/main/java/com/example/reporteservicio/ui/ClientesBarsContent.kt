/*
 * Draws one bar per client pair returned by topConteos, and each bar's fraction is that count
 * divided by the largest count.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.example.reporteservicio.data.ServicioRegistro

@Composable
fun ColumnScope.ClientesBarsContent(clientesConNombre: List<ServicioRegistro>) {
    val top = topConteos(clientesConNombre.map { it.cliente })
    // The largest count is the scale, and maxOf throws if top is empty.
    val maxVal = top.maxOf { it.second }
    top.forEach { (cliente, count) ->
        BarRow(cliente, count, count.toFloat() / maxVal, MaterialTheme.colorScheme.primary)
    }
}
