package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier

import com.example.reporteservicio.data.PerifericoMovimiento
import com.example.reporteservicio.data.UserPreferences

/**
 * Body of the peripherals form. It holds the list state itself, so the cards and the add button
 * always read and write the current list.
 */
internal class FormularioMovimientoPerifericos(
    private val perifericosDelegate: MutableState<List<PerifericoMovimiento>>,
    private val prefs: UserPreferences,
    private val clienteDelegate: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C707@31393L10,708@31453L11,703@31143L352,778@35205L54,778@35177L210:MovimientosPerifericosScreen.kt#wq3lzo")
        // It only skips when the composer is skipping and the low bits of changed equal 2.
        // Otherwise it emits the content again.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -322354429,
                    changed,
                    -1,
                    "com.example.reporteservicio.ui.FormularioMovimiento.<anonymous>.<anonymous>.<anonymous> (MovimientosPerifericosScreen.kt:703)",
                )
            }
            Text(
                text = "Agrega cada periférico con su modelo, código GP, número de serie y marca. En el PDF salen de a dos por fila, como en el formato oficial.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The number of cards changes with the list, so the loop runs inside its own replace
            // group.
            composer.startReplaceGroup(-1675036926)
            sourceInformation(composer, "*711@31610L3540,711@31561L3589")
            
            run {
                // Reading value here makes this body recompose whenever a new list is assigned.
                val list = this.perifericosDelegate.value
                
                // Position of each entry, passed to its card. With three entries the last card
                // gets 2.
                var index = 0
                for (periferico in list.iterator())
                run {
                    ElevatedCard(modifier = Modifier.fillMaxWidth(), content = rememberComposableLambda(
                        -1269100428,
                        true,
                        PerifericoTarjetaLambda(periferico, this.prefs, index, this.perifericosDelegate, clienteDelegate),
                    ) as @Composable ColumnScope.() -> Unit)
                    index++
                }
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1674922596)
            sourceInformation(composer, "CC(remember):MovimientosPerifericosScreen.kt#9igjgp")
            val state = this.perifericosDelegate
            var value = composer.rememberedValue()
            // The callback is created once and then reused. It captures the state holder, not the
            // list, so each click appends to the list current at that moment: two entries become
            // three.
            if (value == Composer.Companion.Empty) {
                // Appends an empty peripheral entry to the list
                value = {
                    state.value = state.value + PerifericoMovimiento()
                }
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onAgregar = value as () -> Unit
            composer.endReplaceGroup()
            FilledTonalButton(onClick = onAgregar, content = `ComposableSingletons$MovimientosPerifericosScreenKt`.`lambda-19`)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
