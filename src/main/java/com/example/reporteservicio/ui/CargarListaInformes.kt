/*
 * Suspends while it reads the stored installation reports from prefs, then replaces lista's value
 * so that composables reading it recompose.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.MutableState
import com.example.reporteservicio.data.InformeInstalacion
import com.example.reporteservicio.data.UserPreferences

internal suspend fun cargarListaInformes(
    prefs: UserPreferences,
    lista: MutableState<List<InformeInstalacion>>,
) {
    lista.value = prefs.getInformesInstalacion()
}
