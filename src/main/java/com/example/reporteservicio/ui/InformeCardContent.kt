/*
 * Renders the body of a report card: a client line, an equipment line, a row with status and
 * details, and a row of actions. It only shows data read from the InformeInstalacion and passes
 * clicks to callbacks from the caller. It keeps no state of its own. The one shared value is
 * menuPdfState, which the caller owns: the PDF button sets it true to open the dropdown,
 * dismissing sets it false, and the same object is handed to the menu content builder.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.InformeInstalacion

/**
 * menuPdfState must persist across recompositions, for example by being kept with remember. The
 * dropdown's open flag is read from it each time the card recomposes.
 */
@Composable
internal fun InformeCardContent(
    instalacion: InformeInstalacion,
    esBorrador: Boolean,
    onDuplicar: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    menuPdfState: MutableState<Boolean>,
    onVerPdf: () -> Unit,
    onGuardarPdf: () -> Unit,
    onCompartirPdf: () -> Unit,
    onFirmarWeb: () -> Unit,
    onVerFirmado: () -> Unit,
    onCompartirFirmado: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = instalacion.cliente.ifBlank { "(sin cliente)" },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Blank parts are dropped before joining, so marca "A", modelo "" and serie "B" give "A ·
        // B". If all three are blank, the result is empty and the text below falls back to "(sin
        // equipo)".
        val equipo = listOf(instalacion.marca, instalacion.modelo, instalacion.serie)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        Text(
            text = equipo.ifBlank { "(sin equipo)" },
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge colour follows esBorrador: tertiaryContainer for drafts, primaryContainer
            // otherwise. Its text comes from invoking the composable that EstadoInformeTexto
            // returns.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = if (esBorrador) MaterialTheme.colorScheme.tertiaryContainer
                        else MaterialTheme.colorScheme.primaryContainer,
                content = { EstadoInformeTexto(esBorrador)() },
            )
            if (instalacion.fecha.isNotBlank()) {
                Text(
                    text = " · ${instalacion.fecha}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown only when there are photos. The plural suffix is added for any count other
            // than one, so 1 gives " · 1 foto" and 3 gives " · 3 fotos".
            if (instalacion.fotos.isNotEmpty()) {
                Text(
                    text = " · ${instalacion.fotos.size} foto${if (instalacion.fotos.size == 1) "" else "s"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box is the parent of both the PDF button and the dropdown, so the menu is
            // positioned from the button's place in the row.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuPdfState.value = true }, content = { Icon(Icons.Default.PictureAsPdf, "PDF") })
                // MenuInformeContenido returns a function that is applied to the DropdownMenu's
                // ColumnScope receiver. It receives the six PDF callbacks together with
                // menuPdfState.
                DropdownMenu(
                    expanded = menuPdfState.value,
                    onDismissRequest = { menuPdfState.value = false },
                    content = { MenuInformeContenido(onVerPdf, onGuardarPdf, onCompartirPdf, onFirmarWeb, onVerFirmado, onCompartirFirmado, menuPdfState)(this) },
                )
            }
            // Each of these buttons only invokes its callback; duplicating, editing and deleting
            // are handled by the caller.
            IconButton(onClick = { onDuplicar() }, content = { Icon(Icons.Default.ContentCopy, "Duplicar") })
            IconButton(onClick = { onEdit() }, content = { Icon(Icons.Default.Edit, "Editar") })
            IconButton(onClick = { onDelete() }, content = { Icon(Icons.Default.Delete, "Eliminar") })
        }
    }
}
