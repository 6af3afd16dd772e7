package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Floating action button that starts a new report; -1 means no existing entry is being edited
@Composable
internal fun InformesFabContent(
    editIndex: MutableState<Int?>
) {
    // Writes -1, not null, so a click stays distinguishable from the null that editIndex can also
    // hold.
    FloatingActionButton(
        onClick = {
            editIndex.value = -1
        }
    ) {
        // A null description leaves the icon unlabeled for screen readers.
        Icon(Icons.Default.Add, contentDescription = null)
    }
}
