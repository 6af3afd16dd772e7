/*
 * Stores the given report in originalRef and replaces any earlier value. The function is marked
 * suspend but never suspends.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.MutableState
import com.example.reporteservicio.data.InformeInstalacion

internal suspend fun fijarOriginalRef(
    original: InformeInstalacion,
    originalRef: MutableState<InformeInstalacion?>,
) {
    originalRef.value = original
}
