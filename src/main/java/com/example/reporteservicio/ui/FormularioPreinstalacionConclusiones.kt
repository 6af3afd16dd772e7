/*
 * Renders the conclusions section: a multiline field plus a button that fills it with a draft
 * built from the points, brand and model. The draft is rebuilt on every recomposition, and the
 * button is disabled, with a hint shown, whenever the draft is blank. An empty field is filled
 * directly and a confirmation toast appears; a non-empty field is left alone and
 * preguntaConclusiones is set instead.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.reporteservicio.data.PuntoPreinstalacion

internal class FormularioPreinstalacionConclusiones(
    private val context: Context,
    private val conclusiones: MutableState<String>,
    private val puntos: MutableState<List<PuntoPreinstalacion>>,
    private val marca: MutableState<String>,
    private val modelo: MutableState<String>,
    private val preguntaConclusiones: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CampoMultilineaPre(
            valor = conclusiones.value,
            onValorChange = { conclusiones.value = it },
            etiqueta = "Una conclusión por línea (cada línea sale como viñeta)",
            lineas = 3
        )
        val borradorPre = generarConclusionesPre(puntos.value, marca.value, modelo.value)
        // The handler is keyed on the draft, so the cached click handler always inserts the
        // current text rather than one from an earlier composition.
        FilledTonalButton(
            onClick = remember(borradorPre, context) {
                {
                    if (conclusiones.value.isBlank()) {
                        conclusiones.value = borradorPre
                        Toast.makeText(
                            context,
                            "Conclusiones generadas: revísalas",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Existing text is never overwritten here; only the flag changes.
                        preguntaConclusiones.value = true
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = borradorPre.isNotBlank()
        ) { Text("Generar conclusiones vinculadas al reporte (editables)") }
        // This uses the same condition as the disabled state, so the hint shows exactly when the
        // button cannot be pressed.
        if (borradorPre.isBlank()) {
            Text(
                "Llena al menos un punto de \"Soluciones ejecutadas\" para poder generar el " +
                    "borrador de conclusiones.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
