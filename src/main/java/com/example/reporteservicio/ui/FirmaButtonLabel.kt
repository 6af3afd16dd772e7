/*
 * Builds the sign button's label: a drawing icon followed by " Firmar" while firma is blank, or "
 * Firmar de nuevo" once it holds a signature.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FirmaButtonLabel(
    private val firma: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        // The description is null because the text next to the icon already names the action.
        Icon(Icons.Default.Draw, null)
        Text(
            if (firma.value.isBlank()) " Firmar" else " Firmar de nuevo"
        )
    }
}
