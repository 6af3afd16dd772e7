/*
 * Shows the pre-installation reports as a scrolling column of cards, newest first, or a centred
 * help message when there are none. Each card's callbacks pass that card's report to helper
 * functions that view, generate, share or sign its PDF. The parent owns the shared state through
 * MutableState parameters: this function replaces lista, passes pdfPendiente to the PDF generator,
 * and sets editIndex and deleteIndex without reading them. The copy callback stores a blank-photo
 * draft through prefs and then opens that draft for editing.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.AutoSync
import kotlinx.coroutines.CoroutineScope

// ── Pantalla principal de informes de preinstalación ─────────────────────────

@Composable
fun PreinstalacionContent(
    innerPadding: PaddingValues,
    lista: MutableState<List<InformePreinstalacion>>,
    context: Context,
    guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    prefs: UserPreferences,
    pdfPendiente: MutableState<ByteArray?>,
    editIndex: MutableState<Int?>,
    deleteIndex: MutableState<Int?>
) {
    // With no reports, only the help text is composed. Because lista is state, adding a report
    // recomposes this function into the card branch.
    if (lista.value.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Set as one centred block in onSurfaceVariant so it reads as a hint, not as data.
            Text(
                "No hay informes de preinstalación todavía.\n\nPulsa + para " +
                "documentar la visita previa a una instalación: condiciones del " +
                "área, accesos, clima, puntos eléctricos, agua y red. Toma las " +
                "fotos con la cámara, ponles su pie de foto, fírmalo y genera " +
                "el PDF (formato PM-ST-012).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // The early return keeps the card column from also being composed below the message.
        return
    }

    // verticalScroll sits between the two paddings, so innerPadding stays outside the scrolled
    // area while the 16dp inset scrolls with the cards. Each card callback is remembered on the
    // values it captures, so a new lambda is created only when one of them changes. onEditar and
    // onEliminar are keyed on index alone.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Más recientes primero, conservando el índice original de la lista
        lista.value.withIndex().reversed().forEach { (index, preinstalacion) ->
            PreinstalacionCard(
                preinstalacion = preinstalacion,
                onAbrirEnApp  = remember(context, preinstalacion) { { verPdfPreinstalacion(context, preinstalacion) } },
                onGenerarPdf  = remember(context, guardarPdf, preinstalacion) { { generarYGuardar(context, guardarPdf, pdfPendiente, preinstalacion) } },
                onCompartirPdf= remember(context, preinstalacion) { { compartirPdfPreinstalacion(context, preinstalacion) } },
                onFirmar      = remember(context, scope, preinstalacion) { { firmarEnWeb(context, scope, preinstalacion) } },
                onAbrirFirmado    = remember(context, scope, preinstalacion) { { abrirOCompartirFirmado(context, scope, preinstalacion, true) } },
                onCompartirFirmado= remember(context, scope, preinstalacion) { { abrirOCompartirFirmado(context, scope, preinstalacion, false) } },
                onCopiar      = remember(preinstalacion, prefs, context) {
                    {
                        // Duplica el informe como borrador nuevo, sin fotos ni datos de firma
                        val fecha = fechaActual()
                        // Photos are cleared at every level (report, each punto and each detalle),
                        // while the text of puntos and detalles is kept. All three timestamps go
                        // back to 0L so the copy is a new report with no server id.
                        val copia = preinstalacion.copy(
                            fecha = fecha,
                            puntos = preinstalacion.puntos.map { punto ->
                                punto.copy(
                                    fotos = emptyList(),
                                    detalles = punto.detalles.map { it.copy(fotos = emptyList()) }
                                )
                            },
                            fotos = emptyList(),
                            firma = "",
                            estado = "BORRADOR",
                            id = 0L,
                            creadoEn = 0L,
                            modificadoEn = 0L
                        )
                        // The size is read before saving so that growth can show whether the copy
                        // was stored. For example, with 3 reports a stored copy makes the size 4,
                        // and editIndex becomes 3, the copy's position.
                        val antes = lista.value.size
                        // The state is replaced with the list that prefs returns rather than
                        // appended to locally, so the cards always reflect what was saved.
                        lista.value = prefs.addInformePreinstalacion(copia)
                        // Runs after the save and before editIndex changes, whether or not the
                        // copy was added.
                        AutoSync.trasGuardar(context)
                        // Opens the editor on the copy, appended at the end; an empty copy is not
                        // stored, and then no other report is opened.
                        if (lista.value.size > antes) editIndex.value = lista.value.size - 1
                        // The toast appears in both cases, whether the list grew or not.
                        Toast.makeText(context, "Copia creada: ajusta lo que cambie", Toast.LENGTH_SHORT).show()
                    }
                },
                onEditar = remember(index) { { editIndex.value = index } },
                onEliminar= remember(index) { { deleteIndex.value = index } }
            )
        }
        // Leaves 72dp of blank space after the last card, so it can be scrolled up clear of the
        // bottom edge.
        Spacer(Modifier.height(72.dp))
    }
}
