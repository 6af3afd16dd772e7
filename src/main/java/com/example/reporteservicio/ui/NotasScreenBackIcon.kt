/*
 * A back button that shows a text arrow and calls the given handler when tapped.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NotasScreenBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Text("◄")
    }
}
