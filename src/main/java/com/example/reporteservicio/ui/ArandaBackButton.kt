/*
 * Wraps a Material 3 IconButton: tapping the supplied content calls onBack, with nothing else
 * added.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun ArandaBackButton(
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
                IconButton(
                    onClick = onBack,
                    content = content
                )
}
