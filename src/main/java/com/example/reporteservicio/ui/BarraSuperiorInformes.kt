/*
 * Draws the centered top app bar of the installation reports screen, with a menu-icon button that
 * runs the onBack callback given to the constructor. The instance is called like a composable
 * function, so the callback is fixed when the object is built and is read on each composition. The
 * container uses the theme's primary color, and the title and icon use onPrimary so they contrast
 * with it.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal class BarraSuperiorInformes(
    private val onBack: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = { Text("Informes de Instalación") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The second argument is the content description that accessibility services
                    // read for the button.
                    Icon(Icons.Default.Menu, "Menú")
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
                navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            windowInsets = WindowInsets(left = 0.dp),
        )
    }
}
