/*
 * Shows the stored history of peripheral movements, either as a centered hint when it is empty or
 * as a scrolling column of cards. Outside state holders are passed in through the constructor, and
 * the card callbacks only write to them. Editing and deleting set editIndex or deleteIndex.
 * Copying replaces lista.value with the list that prefs returns. Viewing, generating and sharing
 * PDFs go to helper functions that receive the context, the save launcher and pdfPendiente.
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

import com.example.reporteservicio.data.MovimientoPerifericos
import com.example.reporteservicio.data.UserPreferences

/** Lista histórica de movimientos de periféricos. */
internal data class MovimientosPerifericosScreenContent(
    val lista: MutableState<List<MovimientoPerifericos>>,
    val context: Context,
    val guardarPdf: ManagedActivityResultLauncher<String, Uri?>,
    val prefs: UserPreferences,
    val pdfPendiente: MutableState<ByteArray?>,
    val editIndex: MutableState<Int?>,
    val deleteIndex: MutableState<Int?>
) {
    /**
     * editIndex and deleteIndex receive positions in lista.value, not on-screen order, because the
     * cards are drawn reversed. Copying saves a new draft with today's date and no server id,
     * then opens the last index of the list returned by prefs for editing.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Reading lista.value here makes the screen recompose whenever the list is replaced, for
        // example after a copy. An empty list shows the guidance text and no cards.
        if (lista.value.isEmpty()) {
            // innerPadding is applied before the 24 dp margin, so the margin is added inside the
            // caller's insets. fillMaxSize with centered arrangement and alignment places the
            // message in the middle of the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A single Text uses embedded line breaks for its paragraphs and is centered to
                // match the column.
                Text(
                    "No hay movimientos de periféricos todavía.\n\n" +
                        "Pulsa + para empezar uno. Puedes llenarlo POR PARTES: " +
                        "se guarda como borrador y lo retomas cuando quieras. Al final agrégale las fotos " +
                        "con su pie de foto, fírmalo y genera el PDF (formato PM-ST-013).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            // Scrolling sits between the two paddings, so innerPadding stays fixed outside while
            // the 16 dp padding scrolls with the cards. With three stored items the cards show
            // indices 2, 1, 0 from top to bottom, so editing the top card sets editIndex to 2. A
            // copy that makes prefs return four items sets editIndex to 3.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Most recent first; the index stays the one in the stored list
                lista.value.withIndex().reversed().forEach { (i, m) ->
                    MovimientoCard(
                        m,
                        onVer = { verPdfMovimiento(context, m) },
                        onGenerarPdf = { generarYGuardar(context, guardarPdf, pdfPendiente, m) },
                        onEnviarPdf = { compartirPdfMovimiento(context, m) },
                        onCopiar = {
                            val nuevos = prefs.addMovimientoPerifericos(
                                m.copy(
                                    fechaMovimiento = fechaActual(), estado = "BORRADOR",
                                    id = 0L, creadoEn = 0L, modificadoEn = 0L
                                )
                            )
                            lista.value = nuevos
                            editIndex.value = nuevos.size - 1
                            Toast.makeText(context, "Copia creada: ajusta lo que cambie", Toast.LENGTH_SHORT).show()
                        },
                        onEditar = { editIndex.value = i },
                        onBorrar = { deleteIndex.value = i }
                    )
                }
                // Trailing 72 dp of empty space lets the last card scroll clear of anything drawn
                // over the bottom edge.
                Spacer(Modifier.height(72.dp))
            }
        }
    }
}
