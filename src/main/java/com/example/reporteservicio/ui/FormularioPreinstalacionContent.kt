package com.example.reporteservicio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.FichaTecnica
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.UserPreferences

// Campos del formulario de preinstalación y, si hay catálogo, los datos de la ficha técnica elegida.
@Composable
internal fun FormularioPreinstalacionContent(
    prefs: UserPreferences,
    fichas: List<FichaTecnica>,
    clienteState: MutableState<String>,
    numeroVisitasState: MutableState<String>,
    modeloState: MutableState<String>,
    serieState: MutableState<String>,
    marcaState: MutableState<String>,
    estadoEquipoState: MutableState<String>,

    fichaModeloState: MutableState<String>
) {
    CampoSelectorPre(clienteState.value, { it: String -> clienteState.value = it }, "Cliente", prefs.getClientes())
    CampoSelectorPre(numeroVisitasState.value, { it: String ->
        numeroVisitasState.value = it
    }, "N\u00famero de visitas", InformePreinstalacion.OPCIONES_NUMERO_VISITAS)
    // The model options depend on the chosen cliente. Changing cliente does not clear modeloState
    // here.
    CampoSelectorPre(modeloState.value, { it: String ->
        modeloState.value = it
    }, "Modelo", prefs.getModelos(clienteState.value))
    // The series options depend on both cliente and modelo, so they change whenever either one
    // changes.
    CampoSelectorPre(serieState.value, { it: String ->
        serieState.value = it
    }, "N\u00famero de serie", prefs.getSeries(clienteState.value, modeloState.value))

    CampoSelectorPre(marcaState.value, { it: String ->
        marcaState.value = it
    }, "Marca", prefs.getMarcas())
    CampoSelectorPre(estadoEquipoState.value, { it: String ->
        estadoEquipoState.value = it
    }, "Estado del equipo", InformePreinstalacion.OPCIONES_ESTADO_EQUIPO)

    // === Ficha técnica → datos del equipo desde el catálogo (todo opcional) ===
    if (fichas.isNotEmpty()) {
        // Matching ignores surrounding spaces and letter case, so " abc " selects a ficha with
        // modelo "ABC". If several fichas share a modelo, the first one in the list wins.
        val fichaElegida = fichas.find {
            it.modelo.trim().equals(fichaModeloState.value.trim(), true)
        }
        CampoSelectorPre(fichaModeloState.value, { it: String ->
            fichaModeloState.value = it
        }, "Ficha técnica del equipo (opcional)", fichas.map { it.modelo })
        when {
            // This branch is checked before the null test, so a blank selection shows the "no
            // ficha" note even if some ficha has a blank modelo that would match.
            fichaModeloState.value.isBlank() -> {
                Text("Sin ficha: el PDF sale sin la imagen ni las características del equipo.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            fichaElegida == null -> {
                Text("No hay ficha para \"" + fichaModeloState.value + "\" en el catálogo (revisa el modelo o sincroniza).", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            else -> {
                val ficha = fichaElegida
                // The image string is the remember key, so it is decoded once and again only when
                // that string changes. A blank string yields null and no image is shown.
                val bitmap = remember(ficha.imagen) {
                    if (ficha.imagen.isNotBlank()) base64ABitmapPre(ficha.imagen) else null
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Blank parts are skipped, so marca "" and modelo "X" give the title "X" with
                    // no leading space.
                    Text(listOf(ficha.marca, ficha.modelo).filter { it.isNotBlank() }.joinToString(" "), style = MaterialTheme.typography.titleSmall)
                    bitmap?.let {
                        Image(
                            it.asImageBitmap(),
                            contentDescription = "Imagen del equipo",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(160.dp)
                                .background(Color.White, RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // Rows with blank values are dropped. "Con computador" is always "Sí" or "No",
                    // so that row always appears.
                    val sections: List<Pair<String, String>> = listOf(
                        "Voltaje" to ficha.voltaje,
                        "Medidas (Al × An × Prof.)" to ficha.medidas(),
                        "Peso" to ficha.pesoKg,
                        "Carga térmica" to ficha.cargaTermica,
                        "Instalación" to ficha.instalacion.uppercase().let {
                            // The comparison ignores case, so "mesa" maps to "De mesa". Any other
                            // value is shown exactly as stored.
                            return@let when (it) {
                                "MESA" -> "De mesa"
                                "PISO" -> "De piso"
                                else -> ficha.instalacion
                            }
                        },
                        "Con computador" to if (ficha.conComputador) "Sí" else "No"
                    ).filter { it.second.isNotBlank() }

                    var sectionIdx = 0
                    while (sectionIdx < sections.size) {
                        val (etiqueta, valor) = sections[sectionIdx]
                        Row {
                            // The label takes 45% of the row width and the value takes the
                            // remaining 55%.
                            Text(etiqueta, modifier = Modifier.weight(0.45f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                            Text(valor, modifier = Modifier.weight(0.55f), style = MaterialTheme.typography.bodySmall)
                        }
                        sectionIdx++
                    }
                }
            }
        }
    }
}
