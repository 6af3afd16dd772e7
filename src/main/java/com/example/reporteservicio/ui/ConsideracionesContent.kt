/*
 * Shows a two-line multiline field whose edits are written straight back into the shared
 * consideraciones text state.
 */
package com.example.reporteservicio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ConsideracionesContent(
    consideraciones: MutableState<String>
) {
    CampoMultilineaPre(
        consideraciones.value,
        { consideraciones.value = it },
        "Una consideración por línea (medidas de puertas, embalaje...)",
        2
    )
}
