package com.example.reporteservicio.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Confirmación de borrado de los listados: [borrar] quita el elemento; el diálogo se cierra en ambos casos. */
@Composable
internal fun ConfirmarBorrado(deleteIndex: MutableState<Int?>, titulo: String, texto: String, borrar: () -> Unit) {
    AlertDialog(
        onDismissRequest = { deleteIndex.value = null },
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = {
            TextButton(onClick = {
                borrar()
                deleteIndex.value = null
            }) { Text("Eliminar") }
        },
        dismissButton = { TextButton(onClick = { deleteIndex.value = null }) { Text("Cancelar") } }
    )
}
