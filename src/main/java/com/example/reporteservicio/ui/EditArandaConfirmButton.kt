package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.reporteservicio.data.Aranda

/**
 * Confirm button of EditArandaDialog: builds an [Aranda] from the trimmed field values
 * and passes it to [onConfirm]. Disabled while the client field is blank.
 */
@Composable
fun EditArandaConfirmButton(
    onConfirm: (Aranda) -> Unit,
    clienteState: MutableState<String>,
    modeloState: MutableState<String>,
    trabajoState: MutableState<String>,
    contactoState: MutableState<String>,
    correoState: MutableState<String>,
    telefonoState: MutableState<String>,
    content: @Composable RowScope.() -> Unit
) {
                // The field values are read when the button is clicked, not during composition.
    val onClick = remember(onConfirm) {
                { ->
                    onConfirm(
                        Aranda(
                            cliente = clienteState.value.trim(),
                            modelo = modeloState.value.trim(),
                            trabajo = trabajoState.value.trim(),
                            contacto = contactoState.value.trim(),
                            correo = correoState.value.trim(),
                            telefono = telefonoState.value.trim()
                        )
                    )
                }
    }
        // The enabled check reads the state during composition, so the button re-enables as soon
        // as the client field changes. A client field holding only whitespace counts as blank. The
        // click lambda is remembered only by onConfirm, so the same state objects must be passed
        // on every recomposition.
        TextButton(
                    onClick = onClick,
                    enabled = !clienteState.value.isBlank(),
                    content = content
                )
}
