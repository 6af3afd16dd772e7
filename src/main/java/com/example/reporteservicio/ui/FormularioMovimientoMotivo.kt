package com.example.reporteservicio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Body of the reason field, built around the single motivo state.
 */
internal class FormularioMovimientoMotivo(
    private val motivoDelegate: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C786@35545L15,786@35518L71:MovimientosPerifericosScreen.kt#wq3lzo")
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1016137826,
                    changed,
                    -1,
                    "com.example.reporteservicio.ui.FormularioMovimiento.<anonymous>.<anonymous>.<anonymous> (MovimientosPerifericosScreen.kt:786)",
                )
            }
            // Reading the value here makes this body recompose when the text changes.
            val motivoActual = this.motivoDelegate.value
            composer.startReplaceGroup(-1674911755)
            sourceInformation(composer, "CC(remember):MovimientosPerifericosScreen.kt#9igjgp")
            val state = this.motivoDelegate
            var onMotivoChange = composer.rememberedValue()
            // The callback is built only on the first composition. Later passes reuse it, and
            // every edit writes straight into the same state.
            if (onMotivoChange == Composer.Companion.Empty) {
                onMotivoChange = {
                    motivo: String,
                ->
                    state.value = motivo
                }
                composer.updateRememberedValue(onMotivoChange)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            CampoMultilineaMov(
                motivoActual,
                onMotivoChange as (String) -> Unit,
                "Motivo del movimiento",
                3,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
