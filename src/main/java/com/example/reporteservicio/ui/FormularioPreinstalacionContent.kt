/*
 * Builds the Compose form for a preinstallation report as one scrolling column of collapsible
 * sections. Every field reads and writes a MutableState that the caller owns, so edits go straight
 * into that state and the form holds no copies of its own. DatosClienteEquipoContent chains its
 * selectors: the model options depend on the chosen client, and the series options depend on both
 * client and model. It also previews a catalog sheet when the typed model matches one.
 * DetallePuntoEditor edits one detail of one point, passing each change up as a copy through
 * onChange, and stores the target point/detail in destinoFoto before it opens the camera or the
 * gallery. The save button passes every state holder to guardarYSalir.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.DetallePunto
import com.example.reporteservicio.data.FichaTecnica
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.PuntoPreinstalacion
import com.example.reporteservicio.data.UserPreferences
import java.io.File

// Campos del formulario de preinstalación y, si hay catálogo, los datos de la ficha técnica elegida.
@Composable
internal fun DatosClienteEquipoContent(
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
    // The client options come from prefs.getClientes(). The model and series selectors below read
    // clienteState.value, so changing the client also changes their option lists on the next
    // recomposition.
    CampoSelectorPre(clienteState.value, { clienteState.value = it }, "Cliente", prefs.getClientes())
    CampoSelectorPre(numeroVisitasState.value, {
        numeroVisitasState.value = it
    }, "N\u00famero de visitas", InformePreinstalacion.OPCIONES_NUMERO_VISITAS)
    // The model options are filtered by the client currently selected. Nothing here clears
    // modeloState or serieState when the client changes, so a value chosen earlier stays even if
    // the new client's list lacks it.
    CampoSelectorPre(modeloState.value, {
        modeloState.value = it
    }, "Modelo", prefs.getModelos(clienteState.value))
    // The series options depend on both the client and the model. They are recomputed from the
    // current values on every recomposition.
    CampoSelectorPre(serieState.value, {
        serieState.value = it
    }, "N\u00famero de serie", prefs.getSeries(clienteState.value, modeloState.value))

    // The brand options come from prefs.getMarcas() and do not depend on the client or the model.
    CampoSelectorPre(marcaState.value, {
        marcaState.value = it
    }, "Marca", prefs.getMarcas())
    CampoSelectorPre(estadoEquipoState.value, {
        estadoEquipoState.value = it
    }, "Estado del equipo", InformePreinstalacion.OPCIONES_ESTADO_EQUIPO)

    // === Ficha técnica → datos del equipo desde el catálogo (todo opcional) ===
    if (fichas.isNotEmpty()) {
        // The match trims both sides and ignores case, so " xr-200 " matches a sheet whose modelo
        // is "XR-200". If several sheets match, find returns the first one in list order.
        val fichaElegida = fichas.find {
            it.modelo.trim().equals(fichaModeloState.value.trim(), true)
        }
        // The options list every sheet's modelo as it stands, so two sheets with the same model
        // appear twice.
        CampoSelectorPre(fichaModeloState.value, {
            fichaModeloState.value = it
        }, "Ficha técnica del equipo (opcional)", fichas.map { it.modelo })
        // There are three cases: nothing chosen, a text with no matching sheet, and a match that
        // shows the sheet card.
        when {
            fichaModeloState.value.isBlank() -> {
                Text("Sin ficha: el PDF sale sin la imagen ni las características del equipo.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // This case is reached when the text was typed or kept from before but matches no
            // sheet after trimming and ignoring case.
            fichaElegida == null -> {
                Text("No hay ficha para \"" + fichaModeloState.value + "\" en el catálogo (revisa el modelo o sincroniza).", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            else -> {
                val ficha = fichaElegida
                // remember is keyed on the base64 text, so the image is decoded again only when
                // that text changes. A blank image gives null, and the card then shows no picture.
                val bitmap = remember(ficha.imagen) {
                    if (ficha.imagen.isNotBlank()) base64ToBitmap(ficha.imagen) else null
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The header joins brand and model and skips blank parts. For example, marca
                    // "" and modelo "XR-200" give "XR-200" without a leading space.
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
                    // Each label/value pair becomes one row. Blank values are filtered out, so
                    // empty fields produce no row. "Con computador" is always "Sí" or "No", so
                    // that row is always shown.
                    val sections: List<Pair<String, String>> = listOf(
                        "Voltaje" to ficha.voltaje,
                        "Medidas (Al × An × Prof.)" to ficha.medidas(),
                        "Peso" to ficha.pesoKg,
                        "Carga térmica" to ficha.cargaTermica,
                        "Instalación" to ficha.instalacion.uppercase().let {
                            // The check is made on the uppercased text, so "mesa" and "Mesa" both
                            // become "De mesa". Any other value is shown as originally written,
                            // not uppercased: "pared" stays "pared". A blank value becomes an
                            // empty string here and is dropped by the filter below.
                            return@let when (it) {
                                "MESA" -> "De mesa"
                                "PISO" -> "De piso"
                                else -> ficha.instalacion
                            }
                        },
                        "Con computador" to if (ficha.conComputador) "Sí" else "No"
                    ).filter { it.second.isNotBlank() }

                    // This walks the filtered pairs in order and emits one row per pair.
                    var sectionIdx = 0
                    while (sectionIdx < sections.size) {
                        val (etiqueta, valor) = sections[sectionIdx]
                        Row {
                            // The label takes 45% of the row width and the value takes 55%, so
                            // every row's columns line up.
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

/**
 * Panel editable de UN detalle (dentro de un punto) de la preinstalación eléctrica:
 * aspecto, medida, observación y sus fotos.
 *
 * Cada cambio se aplica como copia inmutable del detalle vía [onChange].
 * Las fotos se piden con los launchers de cámara/galería que recibe desde la pantalla,
 * anotando antes en [destinoFoto] el punto/detalle al que van.
 */
@Composable
fun DetallePuntoEditor(
    detalle: DetallePunto,
    puntoIndex: Int,
    index: Int,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    onChange: (DetallePunto) -> Unit,
    fotoAmpliada: MutableState<String>,
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    // Aspect, measure and observation all report through onChange as copies of detalle, but
    // deleting the whole detail edits puntos directly.
    Column(
        modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Aspecto (con sugerencias) — ícono de papelera al extremo para eliminar el detalle.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) {
                // The aspect field offers DetallePunto.SUGERENCIAS_ASPECTO as suggestions. Each
                // edit sends detalle.copy(aspecto = it) to onChange.
                CampoSelectorPre(
                    detalle.aspecto,
                    { onChange(detalle.copy(aspecto = it)) },
                    "Aspecto (puerta, ascensor, voltaje...)",
                    DetallePunto.SUGERENCIAS_ASPECTO
                )
            }
            // Works on a copy and always reassigns puntos.value. When puntoIndex or index
            // no longer fits the current list, the reassigned list has the same contents.
            IconButton(onClick = {
                // Copia inmutable: quitar este detalle del punto (si los índices siguen siendo válidos).
                val lista = puntos.value.toMutableList()
                if (puntoIndex >= 0 && puntoIndex < lista.size) {
                    // puntos.value is read when the button is clicked, while puntoIndex and index
                    // were captured when this editor was composed.
                    val punto = lista[puntoIndex]
                    if (index >= 0 && index < punto.detalles.size) {
                        // removeAt shifts every later detail down one position. On the next
                        // composition those editors receive smaller index values.
                        val nuevosDetalles = punto.detalles.toMutableList().apply { removeAt(index) }
                        lista[puntoIndex] = punto.copy(detalles = nuevosDetalles)
                    }
                }
                puntos.value = lista
            }) {
                // The dark red tint matches the delete icon on each photo.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Eliminar detalle",
                    tint = Color(0xFFB71C1C)
                )
            }
        }
        // Medida / valor — texto libre.
        CampoTextoPre(
            detalle.medida,
            { onChange(detalle.copy(medida = it)) },
            "Medida / valor (114 cm, 124.9 V, 23 °C...)"
        )
        // Observación — texto libre.
        CampoTextoPre(
            detalle.observacion,
            { onChange(detalle.copy(observacion = it)) },
            "Observación (permite el ingreso, adecuado...)"
        )

        // Fotos de ESTE detalle; tocar una la amplía.
        detalle.fotos.forEachIndexed { fIndex, foto ->
            Box(modifier = Modifier) {
                // remember is keyed on each photo's base64 text, so the decode is not repeated on
                // every recomposition. If the decode gives null, no image is drawn, but the delete
                // button below is still shown for that photo.
                val bitmap = remember(foto.imagen) { base64ToBitmap(foto.imagen) }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Foto (toca para ampliar)",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(110.dp)
                            .clickable { fotoAmpliada.value = foto.imagen },
                        contentScale = ContentScale.Crop
                    )
                }
                // The button is aligned to the top-right corner of the Box, so it sits over the
                // image.
                IconButton(
                    onClick = {
                        // Copia inmutable: eliminar esta foto del detalle.
                        val nuevasFotos = detalle.fotos.toMutableList().apply {
                            // fIndex comes from forEachIndexed over detalle.fotos. The bounds
                            // check only matters if the list has changed since it was composed;
                            // removing the photo leaves the other photos in their order.
                            if (fIndex >= 0 && fIndex < size) removeAt(fIndex)
                        }
                        onChange(detalle.copy(fotos = nuevasFotos))
                    },
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Borrar foto", tint = Color(0xFFB71C1C))
                }
            }
        }

        // Botones para agregar fotos a ESTE detalle.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both indices go to abrirCamaraPara together with the camera launcher and the state
            // holders for destination, Uri and File, which identify this point and detail as the
            // target.
            FilledTonalButton(onClick = {
                // Cámara: preparar la captura para este punto/detalle.
                abrirCamaraPara(
                    context,
                    tomarFoto,
                    destinoFoto,
                    fotoCamaraUri,
                    fotoCamaraFile,
                    puntoIndex,
                    index
                )
            }) {
                // The icon has no contentDescription because the text next to it already labels
                // the button.
                Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Cámara")
            }
            FilledTonalButton(onClick = {
                // Galería: anotar destino y abrir el picker.
                destinoFoto.value = Pair(puntoIndex, index)
                elegirFoto.launch("image/*")
            }) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Galería")
            }
        }
    }
}

/**
 * Lays out the whole report form. Each section gets the state holders it edits. This function
 * keeps no state of its own except the scroll position.
 */
@Composable
internal fun FormularioPreinstalacionContent(
    innerPadding: PaddingValues,
    inicial: InformePreinstalacion,
    onGuardar: (InformePreinstalacion, String, Boolean) -> Unit,
    base: InformePreinstalacion,
    responsable: MutableState<String>,
    fecha: MutableState<String>,
    prefs: UserPreferences,
    fichas: List<FichaTecnica>,
    cliente: MutableState<String>,
    numeroVisitas: MutableState<String>,
    modelo: MutableState<String>,
    serie: MutableState<String>,
    marca: MutableState<String>,
    estadoEquipo: MutableState<String>,
    fichaModelo: MutableState<String>,
    objetivo: MutableState<String>,
    planteamiento: MutableState<String>,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    context: Context,
    fotoAmpliada: MutableState<String>,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>,
    consideraciones: MutableState<String>,
    conclusiones: MutableState<String>,
    preguntaConclusiones: MutableState<Boolean>,
    cargo: MutableState<String>,
    firma: MutableState<String>,
    elegirFirma: ManagedActivityResultLauncher<String, Uri?>,
    firmando: MutableState<Boolean>,
    estado: MutableState<String>
) {
    // innerPadding is applied before verticalScroll, so the insets given by the caller stay
    // outside the scrolling area. The 16 dp padding after it scrolls together with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The hint describes draft saving that this column does not do itself; only the button at
        // the end calls guardarYSalir.
        Text(
            text = "Puedes salir cuando quieras: lo avanzado se guarda solo como borrador y lo retomas después.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SeccionPlegablePre(titulo = "Datos generales") {
            FormularioPreinstalacionResponsableFecha(
                responsable = responsable,
                fecha = fecha
            )
        }

        // Client, equipment and catalog sheet share one section. fichaModelo is the only value
        // here that is tied to the catalog.
        SeccionPlegablePre(titulo = "a. Datos de cliente y equipo") {
            DatosClienteEquipoContent(
                prefs,
                fichas,
                cliente,
                numeroVisitas,
                modelo,
                serie,
                marca,
                estadoEquipo,
                fichaModelo
            )
        }

        SeccionPlegablePre(titulo = "b. Objetivo") {
            FormularioPreinstalacionObjetivo(
                objetivo = objetivo
            )
        }

        SeccionPlegablePre(titulo = "c. Planteamiento de problema") {
            FormularioPreinstalacionPlanteamiento(
                planteamiento = planteamiento
            )
        }

        SeccionPlegablePre(titulo = "d. Soluciones ejecutadas") {
            // Points, their details and photos are edited here. destinoFoto and the camera Uri and
            // File holders are passed down so each detail editor can start a capture for itself.
            PuntosVoltajeContent(
                puntos = puntos,
                context = context,
                fotoAmpliada = fotoAmpliada,
                tomarFoto = tomarFoto,
                elegirFoto = elegirFoto,
                destinoFoto = destinoFoto,
                fotoCamaraUri = fotoCamaraUri,
                fotoCamaraFile = fotoCamaraFile
            )
        }

        SeccionPlegablePre(titulo = "Consideraciones para el ingreso (opcional)") {
            ConsideracionesContent(
                consideraciones = consideraciones
            )
        }

        // FormularioPreinstalacionConclusiones returns a lambda, and the trailing () calls it
        // right away inside the section. It gets puntos, marca and modelo along with conclusiones.
        SeccionPlegablePre(titulo = "Conclusiones") {
            FormularioPreinstalacionConclusiones(
                context = context,
                conclusiones = conclusiones,
                puntos = puntos,
                marca = marca,
                modelo = modelo,
                preguntaConclusiones = preguntaConclusiones
            )()
        }

        SeccionPlegablePre(titulo = "Firma del responsable") {
            // As with conclusions, the trailing () calls the returned lambda. firmando is passed
            // so the signature part can change it.
            FormularioFirmaContent(
                cargo = cargo,
                firma = firma,
                elegirFirma = elegirFirma,
                firmando = firmando
            )()
        }

        SeccionPlegablePre(titulo = "Estado del informe") {
            // The selected status writes into estado, which also sets the label of the save button
            // below.
            BotonesEstadoPreinstalacion(
                estado = estado
            )
        }

        // guardarYSalir gets the state holders themselves, not their values, so it reads whatever
        // the fields hold at the moment of the click. fichas, prefs and the photo launchers are
        // not passed to it.
        Button(
            onClick = { guardarYSalir(
                onGuardar = onGuardar,
                base = base,
                inicial = inicial,
                responsable = responsable,
                fecha = fecha,
                cliente = cliente,
                numeroVisitas = numeroVisitas,
                marca = marca,
                modelo = modelo,
                serie = serie,
                estadoEquipo = estadoEquipo,
                objetivo = objetivo,
                planteamiento = planteamiento,
                puntos = puntos,
                consideraciones = consideraciones,
                conclusiones = conclusiones,
                fichaModelo = fichaModelo,
                firma = firma,
                cargo = cargo,
                estado = estado
            ) },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The button text is built from estado, so the label follows the status chosen in the
            // section above.
            FormularioPreinstalacionBotonGuardar(
                estado = estado
            )
        }
        // A fixed gap at the end keeps the save button clear of the bottom edge when the column is
        // scrolled all the way down.
        Spacer(Modifier.height(24.dp))
    }
}
