/*
 * Supplies the two items of the send dropdown. Both build the same text with mensaje and hand it
 * to enviarPorWhatsApp, and they differ only in the elegirContacto flag. Each click first writes
 * false to the shared menuEnviar state, which the owning DropdownMenu reads as its expanded flag,
 * and only then sends.
 */
package com.example.reporteservicio.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.reporteservicio.data.ServicioRegistro

/** Opciones del menú de envío por WhatsApp; cada una cierra el menú antes de enviar. */
internal class DetalleSolicitudMenuContent(
    private val context: Context,
    private val registro: ServicioRegistro,
    private val userName: String,
    private val userRole: String,
    private val menuEnviar: MutableState<Boolean>,
    private val cliente: MutableState<String>,
    private val modelo: MutableState<String>,
    private val serie: MutableState<String>,
    private val descripcion: MutableState<String>,
    private val fecha: MutableState<String>,
    private val hora: MutableState<String>
) {
    /**
     * Runs the items with the ColumnScope that the caller receives in the DropdownMenu content
     * lambda, so they are laid out in the menu's column.
     */
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) =
        dropdownMenuScope.run {
        // This item passes elegirContacto = true. As with the copy button, the message is rebuilt
        // at tap time from the current form states.
        DropdownMenuItem(
            text = { Text("Informe y evidencias (abre selector)") },
            onClick = {
                menuEnviar.value = false
                enviarPorWhatsApp(
                    context = context,
                    mensaje = mensaje(
                        registro = registro,
                        usuario = userName,
                        rol = userRole,
                        cliente = cliente,
                        modelo = modelo,
                        serie = serie,
                        descripcion = descripcion,
                        fecha = fecha,
                        hora = hora
                    ),
                    elegirContacto = true
                )
            }
        )
        // Same as the item above except that elegirContacto is false.
        DropdownMenuItem(
            text = { Text("Solo texto") },
            onClick = {
                menuEnviar.value = false
                enviarPorWhatsApp(
                    context = context,
                    mensaje = mensaje(
                        registro = registro,
                        usuario = userName,
                        rol = userRole,
                        cliente = cliente,
                        modelo = modelo,
                        serie = serie,
                        descripcion = descripcion,
                        fecha = fecha,
                        hora = hora
                    ),
                    elegirContacto = false
                )
            }
        )
        }
}
