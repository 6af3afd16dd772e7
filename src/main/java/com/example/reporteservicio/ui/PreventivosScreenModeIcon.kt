/*
 * Picks the icon for the list/calendar toggle by the mode a tap would switch to. It shows a list
 * icon while modoCalendario is true and a calendar icon otherwise, with matching accessibility
 * text.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PreventivosScreenModeIcon(modoCalendario: androidx.compose.runtime.MutableState<Boolean>) {
    Icon(
        if (modoCalendario.value) Icons.AutoMirrored.Filled.List else Icons.Default.CalendarMonth,
        contentDescription = if (modoCalendario.value) "Ver lista" else "Ver calendario"
    )
}
