/*
 * Two tabs backed by one shared index: 0 for client notes, 1 for client emails.
 */
package com.example.reporteservicio.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun NotasScreenTabs(tab: MutableIntState) {
    // Each tap writes that tab's index. If the index holds a value other than 0 or 1, neither tab
    // appears selected.
    Tab(
        selected = tab.intValue == 0,
        onClick = { tab.intValue = 0 },
        text = { Text("Notas cliente") }
    )
    Tab(
        selected = tab.intValue == 1,
        onClick = { tab.intValue = 1 },
        text = { Text("Emails cliente") }
    )
}
