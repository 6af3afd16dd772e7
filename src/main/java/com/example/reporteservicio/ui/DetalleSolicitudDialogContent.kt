/*
 * Draws the action row of a request detail. A copy button puts the request text on the clipboard,
 * and a send button opens a dropdown of send options. Both paths build the text with mensaje from
 * the same record, user name, role and form states. The menuEnviar state is shared with
 * DetalleSolicitudMenuContent, which closes the menu when an option is picked.
 */
package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.ServicioRegistro

/** Botones para copiar la solicitud al portapapeles y abrir el menú de envío. */
internal class DetalleSolicitudDialogContent(
    private val context: Context,
    private val registro: ServicioRegistro,
    private val userName: String,
    private val userRole: String,
    private val cliente: MutableState<String>,
    private val modelo: MutableState<String>,
    private val serie: MutableState<String>,
    private val descripcion: MutableState<String>,
    private val fecha: MutableState<String>,
    private val hora: MutableState<String>,
    private val menuEnviar: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // mensaje runs inside onClick, so the copied text is rebuilt on each tap from whatever
            // the form states hold at that moment. The states themselves are passed, not their
            // values.
            IconButton(
                onClick = {
                    copiarAlPortapapeles(
                        context = context,
                        texto = mensaje(
                            registro = registro,
                            usuario = userName,
                            rol = userRole,
                            cliente = cliente,
                            modelo = modelo,
                            serie = serie,
                            descripcion = descripcion,
                            fecha = fecha,
                            hora = hora
                        )
                    )
                }
            ) {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "Copiar solicitud al portapapeles"
                )
            }
            // The Box gives the DropdownMenu a parent that holds only the send button, so the menu
            // opens anchored to that button.
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { menuEnviar.value = true }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
                // Visibility follows menuEnviar: the button sets it true, a dismiss outside the
                // menu sets it false, and each menu item also sets it false before sending.
                DropdownMenu(
                    expanded = menuEnviar.value,
                    onDismissRequest = { menuEnviar.value = false }
                ) {
                    // Arguments go by position, and the menu class takes menuEnviar before the six
                    // string states, unlike this class. Because those six share one type, a
                    // reordering would still compile but swap the fields. The menu's ColumnScope
                    // receiver is passed as this.
                    DetalleSolicitudMenuContent(
                        context, registro, userName, userRole, menuEnviar, cliente, modelo, serie,
                        descripcion, fecha, hora
                    )(this)
                }
            }
        }
    }
}
