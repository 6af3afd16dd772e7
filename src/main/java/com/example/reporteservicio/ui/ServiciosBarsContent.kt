/*
 * Draws one bar per service type returned by topConteos. Each bar is scaled to the largest count
 * and colored by the group of that type's category.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.example.reporteservicio.data.ServicioRegistro

@Composable
fun ColumnScope.ServiciosBarsContent(serviciosDelMes: List<ServicioRegistro>) {
    val top = topConteos(serviciosDelMes.map { it.tipoServicio })
    val maxVal = top.maxOf { it.second }
    top.forEach { (tipo, count) ->
        val reg = serviciosDelMes.first { it.tipoServicio == tipo }
        BarRow(tipo, count, count.toFloat() / maxVal, colorDeGrupo(reg.categoria))
    }
}
