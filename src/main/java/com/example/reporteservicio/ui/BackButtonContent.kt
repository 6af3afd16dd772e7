/*
 * Holds a back-navigation callback and, when invoked during composition, draws an arrow icon
 * button that calls it on each tap.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

class BackButtonContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The icon description gives screen readers a label, because the button shows no text.
        androidx.compose.material3.IconButton(
            onClick = onBack,
            content = {
                androidx.compose.material3.Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Volver"
                )
            }
        )
    }
}
