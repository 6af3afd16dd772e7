/*
 * Shows the saved installation reports as a Compose screen: a centred hint when the list is empty,
 * otherwise a scrolling column of cards with the newest first. The class keeps references to
 * shared MutableState holders (list, edit index, delete index, pending PDF) plus context,
 * launcher, scope and prefs, and passes them to top-level helpers for the PDF and signing actions.
 * Edit and delete only record an index in editIndex or deleteIndex. Copy saves through prefs and
 * replaces the list with the result.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.InformeInstalacion
import com.example.reporteservicio.data.UserPreferences
import kotlinx.coroutines.CoroutineScope

/** Lista de Informes de instalación (por partes). */
internal class InformesInstalacionContent(
    private val lista: MutableState<List<InformeInstalacion>>,
    private val context: Context,
    private val guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val prefs: UserPreferences,
    private val pdfPendiente: MutableState<ByteArray?>,
    private val editIndex: MutableState<Int?>,
    private val deleteIndex: MutableState<Int?>,
) {
    /**
     * The operator lets an instance be called like a composable function. innerPadding is applied
     * before the content's own margin.
     */
    @Composable operator fun invoke(innerPadding: PaddingValues) {
        // Reading lista.value during composition makes the screen recompose whenever the list is
        // replaced.
        if (lista.value.isEmpty()) {
            // fillMaxSize together with Arrangement.Center puts the message in the middle of the
            // available area.
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // horizontalAlignment only centres the Text as a block, so TextAlign.Center is
                // what centres each wrapped line.
                Text(
                    "No hay informes de instalación todavía.\n\n" +
                        "Pulsa + para empezar uno. Puedes llenarlo POR PARTES durante la instalación: " +
                        "se guarda como borrador y lo retomas cuando quieras. Al final agrégale las fotos con su pie de foto, " +
                        "fírmalo y genera el PDF (formato PM-ST-012).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // Padding placed after verticalScroll sits inside the scrolled content, so the 16dp
            // margin scrolls along with the cards.
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
            ) {
                // withIndex runs before reversed, so each card keeps its position in the stored
                // list. With three reports, the first card shown has originalIndex 2, and edit and
                // delete use that index. After a copy, editIndex points at the last element of the
                // returned list.
                lista.value.withIndex().reversed().forEach { (originalIndex, inf) ->
                    InformeCard(inf,
                        onVerPdf = { verPdfInforme(context, inf) },
                        onGenerarPdf = { generarYGuardar(context, guardarPdf, pdfPendiente, inf) },
                        onCompartir = { compartirPdfInforme(context, inf) },
                        onFirmarWeb = { firmarEnWeb(context, scope, inf) },
                        onVerFirmado = { abrirOCompartirFirmado(context, scope, inf, true) },
                        onCompartirFirmado = { abrirOCompartirFirmado(context, scope, inf, false) },
                        onCopiar = {
                            // La copia arranca como borrador nuevo (id 0: aún no está en el servidor): sin fotos, sin firma y con la fecha de hoy
                            lista.value = prefs.addInformeInstalacion(inf.copy(fecha = fechaActual(), fotos = emptyList(), firma = "", estado = "BORRADOR", id = 0L, creadoEn = 0L, modificadoEn = 0L))
                            editIndex.value = lista.value.size - 1
                            Toast.makeText(context, "Copia creada: ajusta lo que cambie", Toast.LENGTH_SHORT).show()
                        },
                        onEditar = { editIndex.value = originalIndex },
                        onEliminar = { deleteIndex.value = originalIndex })
                }
                // Leaves empty space after the last card so it can be scrolled above anything
                // drawn over the bottom of the screen.
                Spacer(Modifier.height(72.dp))
            }
        }
    }
}
