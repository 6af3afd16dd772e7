/*
 * Shows the conclusions field and a button that fills it from the equipment's brand, model and
 * serial number. The caller passes in every state. Pressing the button first reads the conclusions
 * text. If that text is empty or whitespace-only, it is replaced with the generated conclusion.
 * Otherwise preguntaConclusionesState is set to true and the text is left as it is.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class FormularioInformeConclusiones(
    private val context: Context,
    private val conclusionesState: MutableState<String>,
    private val marcaState: MutableState<String>,
    private val modeloState: MutableState<String>,
    private val serieState: MutableState<String>,
    private val preguntaConclusionesState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        CampoMultilinea(
            formularioInformeConclusiones(conclusionesState),
            { setFormularioInformeConclusiones(conclusionesState, it) },
            "Conclusiones del informe",
            lineas = 2,
        )
        FilledTonalButton(
            onClick = {
                generarConclusion(
                    context,
                    conclusionesState,
                    marcaState,
                    modeloState,
                    serieState,
                    preguntaConclusionesState,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Generar conclusión") }
    }

    private fun generarConclusion(
        context: Context,
        conclusionesState: MutableState<String>,
        marcaState: MutableState<String>,
        modeloState: MutableState<String>,
        serieState: MutableState<String>,
        preguntaConclusionesState: MutableState<Boolean>,
    ) {
        // isBlank treats whitespace-only text such as "  \n" as empty, so that text is replaced
        // without asking.
        if (formularioInformeConclusiones(conclusionesState).isBlank()) {
            setFormularioInformeConclusiones(
                conclusionesState,
                generarConclusionInf(
                    formularioInformeMarca(marcaState),
                    formularioInformeModelo(modeloState),
                    formularioInformeSerie(serieState),
                ),
            )
            // The toast appears only on this branch, and only after the state already holds the
            // generated text.
            Toast.makeText(context, "Conclusión generada: revísala", Toast.LENGTH_SHORT).show()
        } else {
            // Existing text is never overwritten here. Setting the flag to true is the only
            // change, and the field keeps whatever the user typed.
            setFormularioInformePreguntaConclusiones(preguntaConclusionesState, true)
        }
    }
}
