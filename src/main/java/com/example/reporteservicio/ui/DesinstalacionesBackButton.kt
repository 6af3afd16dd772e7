package com.example.reporteservicio.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class DesinstalacionesBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Pressing only calls the onBack supplied by the caller.
        IconButton(
            onClick = onBack,
            content = `ComposableSingletons$DesinstalacionesScreenKt`.lambda_2,
        )
    }
}
