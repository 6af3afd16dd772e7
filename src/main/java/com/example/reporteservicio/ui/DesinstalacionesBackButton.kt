/*
 * Wraps a back-arrow icon button that passes taps straight to the onBack callback. The
 * auto-mirrored arrow flips in right-to-left layouts, and accessibility services announce "Volver"
 * for it.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DesinstalacionesBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") },
        )
    }
}
