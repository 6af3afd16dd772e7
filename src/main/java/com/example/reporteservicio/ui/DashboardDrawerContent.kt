/*
 * Builds the contents of a navigation drawer inside a Compose column, in three stacked parts: a
 * clickable profile header, a scrollable list of menu entries filtered by a set of module keys,
 * and a fixed "Sincronizar" entry at the bottom. Every click, header included, goes through
 * handleDrawerItemClick with the same coroutine scope and drawer state, so callers only supply one
 * callback per destination. Only the middle list takes weight 1f, so the header and the sync entry
 * stay pinned while the list alone scrolls.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoveDown
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.UserPreferences
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope so the weight modifiers below can be used, which means it must be called
 * from inside a Column. Each list entry appears only when isModuleAllowed accepts its key string
 * for modulosPermitidos. The header and the sync entry ignore that set.
 */
@Composable
fun ColumnScope.DashboardDrawerContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    onPerfil: () -> Unit,
    onSync: () -> Unit,
    prefs: UserPreferences,
    onNuevaSolicitud: () -> Unit,
    onHistorial: () -> Unit,
    onPreventivos: () -> Unit,
    onChecklists: () -> Unit,
    onDesinstalaciones: () -> Unit,
    onInformesInstalacion: () -> Unit,
    onInformesPreinstalacion: () -> Unit,
    onMovimientosPerifericos: () -> Unit,
    onManageClients: () -> Unit,
    onNotas: () -> Unit,
    onAranda: () -> Unit,
    onBackup: () -> Unit,
    // Módulos que se muestran en el menú
    modulosPermitidos: Set<String>

) {
    // Because clickable comes before padding, the whole 20dp padded area is the touch target, not
    // just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { handleDrawerItemClick(scope, drawerState, onPerfil) }
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.padding(end = 12.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // Weight 1f takes the leftover row width, pushing the chevron to the far right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Null and blank names both fall back: a null name becomes "" and then "Técnico", and
            // a name of "  " also becomes "Técnico". The role line below follows the same rule
            // with its own hint text.
            Text(text = (prefs.name ?: "").ifBlank { "Técnico" }, style = MaterialTheme.typography.titleMedium)
            Text(
                text = (prefs.role ?: "").ifBlank { "Toca para ver tu perfil" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Only the chevron carries a content description. The person icon passes null, so the row
        // is announced once as "Mi perfil".
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = "Mi perfil",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // Separates the fixed header from the scrollable entries below.
    HorizontalDivider()

    // ✅ Zona scrollable para los ítems del menú
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
    ) {
        // Top and bottom spacers keep the first and last entries off the dividers when the list is
        // scrolled to either end.
        Spacer(modifier = Modifier.height(8.dp))
        // Line order here is the on-screen order. Each key string is what isModuleAllowed checks,
        // so it has to agree with whatever builds modulosPermitidos.
        if (isModuleAllowed(modulosPermitidos, "solicitud"))       itemMenu(scope, drawerState, "Nueva solicitud", Icons.Default.Add, onNuevaSolicitud)
        if (isModuleAllowed(modulosPermitidos, "historial"))       itemMenu(scope, drawerState, "Historial de solicitudes", Icons.Default.History, onHistorial)
        if (isModuleAllowed(modulosPermitidos, "preventivos"))     itemMenu(scope, drawerState, "Preventivos", Icons.Default.EventAvailable, onPreventivos)
        if (isModuleAllowed(modulosPermitidos, "checklists"))      itemMenu(scope, drawerState, "Checklists de MP", Icons.Default.Checklist, onChecklists)
        if (isModuleAllowed(modulosPermitidos, "desinstalaciones")) itemMenu(scope, drawerState, "Desinstalaciones", Icons.Default.MoveDown, onDesinstalaciones)
        if (isModuleAllowed(modulosPermitidos, "informes_instalacion"))   itemMenu(scope, drawerState, "Informes de instalación", Icons.Default.Description, onInformesInstalacion)
        if (isModuleAllowed(modulosPermitidos, "informes_preinstalacion")) itemMenu(scope, drawerState, "Informes de preinstalación", Icons.Default.FactCheck, onInformesPreinstalacion)
        if (isModuleAllowed(modulosPermitidos, "movimientos_perifericos")) itemMenu(scope, drawerState, "Movimiento de periféricos", Icons.Default.SwapHoriz, onMovimientosPerifericos)
        if (isModuleAllowed(modulosPermitidos, "clientes"))        itemMenu(scope, drawerState, "Administrar clientes", Icons.Default.Group, onManageClients)
        if (isModuleAllowed(modulosPermitidos, "claves"))          itemMenu(scope, drawerState, "Claves de equipos", Icons.Default.Notes, onNotas)
        if (isModuleAllowed(modulosPermitidos, "aranda"))          itemMenu(scope, drawerState, "Aranda", Icons.Default.Assignment, onAranda)
        if (isModuleAllowed(modulosPermitidos, "respaldo"))        itemMenu(scope, drawerState, "Respaldo", Icons.Default.Backup, onBackup)
        Spacer(modifier = Modifier.height(8.dp))
    }

    // ✅ Zona fija inferior con divisor y opción de sincronizar
    HorizontalDivider()
    // Sits outside the scrolling column and is not passed through isModuleAllowed, so it is shown
    // for any module set, even an empty one, however long the list grows.
    itemMenu(scope, drawerState, "Sincronizar", Icons.Default.CloudSync, onSync)
    Spacer(modifier = Modifier.height(8.dp))
}


/**
 * Wraps NavigationDrawerItem with selected fixed to false, so no entry is ever highlighted as
 * current. It forwards the click, with the given scope and drawer state, to handleDrawerItemClick,
 * the same path the header uses.
 */
@Composable
// Función helper para no repetir código
private fun itemMenu(scope: CoroutineScope,state: DrawerState, texto: String, icono: ImageVector, onClick: () -> Unit) {
    // ItemPadding gives every entry the standard drawer inset, keeping these rows aligned with
    // each other.
    NavigationDrawerItem(
        label = { Text(texto) },
        selected = false,
        onClick = { handleDrawerItemClick(scope, state, onClick) },
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
        icon = { Icon(imageVector = icono, contentDescription = null) }
    )
}
