/*
 * Renders the body of the uninstallation-documents screen as a composable object that the caller
 * invokes with its scaffold padding. All mutable data is held in MutableState objects passed in by
 * the caller: the stored list, the pending PDF and Excel bytes, and the edit and delete indices.
 * This class reads the list and writes those states, so the enclosing screen sees which entry to
 * edit or delete. An empty list shows a centred hint; otherwise each entry becomes a card whose
 * PDF, share and Excel actions are passed to helper functions along with the context, launchers
 * and pending-byte states.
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
import com.example.reporteservicio.data.Desinstalacion
import com.example.reporteservicio.data.UserPreferences
import kotlinx.coroutines.CoroutineScope

/**
 * Contenido de la pantalla de desinstalaciones: listado de tarjetas o estado vacío.
 */
internal class DesinstalacionesContent(
    private val lista: MutableState<List<Desinstalacion>>,
    private val context: Context,
    private val guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val guardarExcel: ManagedActivityResultLauncher<String, Uri?>,
    private val prefs: UserPreferences,
    private val pdfPendiente: MutableState<ByteArray?>,
    private val excelPendiente: MutableState<ByteArray?>,
    private val editIndex: MutableState<Int?>,
    private val deleteIndex: MutableState<Int?>
) {
    /**
     * The invoke operator lets the caller write content(innerPadding). Because lista.value is read
     * during composition, any new list assigned to it recomposes this content.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        if (lista.value.isEmpty()) {
            // The scaffold padding is applied first and the 24dp margin inside it, so the hint
            // never sits under the app's bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "No hay documentos de desinstalación todavía.\n\n" +
                        "Pulsa + para llenar la hoja de manejo de equipo y periféricos (FM-IDE-010): " +
                        "se firma en pantalla, se genera el PDF y sube al panel al sincronizar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            // The scaffold padding is outside the scroll, so the scroll area stays inside the
            // bars. The 16dp padding is inside it, so it scrolls with the cards.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // withIndex runs before reversed, so newest entries show first but keep their
                // stored index. With three entries, the cards appear as indices 2, 1, 0. Copying
                // adds a new entry, then points editIndex at the last position of the returned
                // list.
                lista.value.withIndex().reversed().forEach { (index, d) ->
                    DesinstalacionCard(
                        data = d,
                        onVerPdf = { verPdfDes(context, d) },
                        onGenerarPdf = { generarYGuardar(context, guardarPdf, pdfPendiente, d) },
                        onCompartirPdf = { compartirPdf(context, d) },
                        onExcel = { conExcel(context, scope, guardarExcel, excelPendiente, d, false) },
                        onExcelOpcion = { conExcel(context, scope, guardarExcel, excelPendiente, d, true) },
                        onCopiar = {
                            // Duplica con id reiniciado (hoja nueva), sin serie ni marca de tiempo.
                            val copia = d.copy(
                                id = 0L,
                                serie = "",
                                modificadoEn = 0L
                            )
                            lista.value = prefs.addDesinstalacion(copia)
                            editIndex.value = lista.value.size - 1
                            Toast.makeText(context, "Copia creada: ajusta lo que cambie", Toast.LENGTH_SHORT).show()
                        },
                        onEditar = { editIndex.value = index },
                        onEliminar = { deleteIndex.value = index }
                    )
                }
                // Leaves 72dp of scrollable space after the last card, so it can scroll clear of
                // anything drawn over the bottom edge.
                Spacer(Modifier.height(72.dp))
            }
        }
    }
}
